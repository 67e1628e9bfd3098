// Guards the data layer: Api requests against the server stand-in and DotStore persistence by id.
package net.mellenor.worlddot.rules

import net.mellenor.worlddot.Device
import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.core.Dot
import net.mellenor.worlddot.core.Zone
import net.mellenor.worlddot.data.Api
import net.mellenor.worlddot.data.DotStore
import net.mellenor.worlddot.data.PlaceReply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val zone = Zone(2.0, 48.0, 3.0, 49.0)

    @Test
    fun placeReadAndCooldownAgainstTheServer() {
        val server = Device.startServer()
        val api = Api(server.baseUrl)
        // Alpha is stripped on the way through, and a new placement reports the full small
        // cooldown as its wait.
        val placed = api.place(48.5, 2.5, 0xFF123456.toInt(), BrushSize.SMALL, "a") as PlaceReply.Placed
        assertEquals(0x123456, placed.dot.color)
        assertEquals(BrushSize.SMALL.cooldownMs, placed.waitMs)
        // The second argument is the id to page after; 0 asks for the first page.
        assertEquals(listOf(placed.dot), api.dots(zone, 0)!!.dots)
        assertEquals(emptyList<Dot>(), api.dots(Zone(3.0, 48.0, 4.0, 49.0), 0)!!.dots)
        // The same device and size again gives a `Wait` inside the cooldown. A large dot from the
        // same device is still placed, since cooldowns are kept per size.
        val wait = api.place(48.5, 2.5, 0, BrushSize.SMALL, "a") as PlaceReply.Wait
        assertTrue(wait.waitMs in 1..BrushSize.SMALL.cooldownMs)
        assertTrue(api.place(48.5, 2.5, 0, BrushSize.LARGE, "a") is PlaceReply.Placed)
        server.stop()
        // An unreachable server gives `Unreachable` and a null page, not an empty one.
        assertEquals(PlaceReply.Unreachable, api.place(48.5, 2.5, 0, BrushSize.MEDIUM, "b"))
        assertNull(api.dots(zone, 0))
    }

    @Test
    fun pagesGiveEveryDotOnceWithMore() {
        val server = Device.startServer(pageLimit = 2)
        val api = Api(server.baseUrl)
        repeat(5) { api.place(48.5, 2.5, 0, BrushSize.SMALL, "d$it") }
        // Pages are followed while `more` is set, passing the last id as the cursor. Five dots in
        // pages of two split 2, 2, 1, with `more` true, true, false.
        val pages = generateSequence(api.dots(zone, 0)!!) { if (it.more) api.dots(zone, it.dots.last().id) else null }.toList()
        assertEquals(listOf(true, true, false), pages.map { it.more })
        assertEquals((1L..5L).toList(), pages.flatMap { it.dots }.map { it.id })
        server.stop()
    }

    @Test
    fun storeKeepsDotsByIdAcrossInstances() {
        val app = RuntimeEnvironment.getApplication()
        fun dot(id: Long, color: Int = 0) = Dot(id, 48.5, 2.5, color, BrushSize.MEDIUM, 9)
        // Each use gets its own `DotStore`, closed in `finally`, so each read sees only what
        // earlier instances stored.
        fun <T> store(use: (DotStore) -> T): T = DotStore(app).let { s -> try { use(s) } finally { s.close() } }
        store { it.save(listOf(dot(3), dot(-1), dot(2))) }
        // Saving an existing id replaces that row, so dot 2 takes the new colour and the count
        // does not grow.
        store { it.save(listOf(dot(2, color = 0xABCDEF))) }
        // `loadAll` returns ids in ascending order, negative ids included.
        assertEquals(listOf(dot(-1), dot(2, 0xABCDEF), dot(3)), store { it.loadAll() })
        store { it.deleteAll() }
        assertEquals(emptyList<Dot>(), store { it.loadAll() })
    }
}

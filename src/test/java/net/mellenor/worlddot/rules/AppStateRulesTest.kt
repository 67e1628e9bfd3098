// Guards AppState's rules: place()'s checks and replies, paged syncs of the grown zone, merging by id.
package net.mellenor.worlddot.rules

import android.location.Location
import android.net.ConnectivityManager
import android.os.SystemClock
import net.mellenor.worlddot.Device
import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.core.Zone
import net.mellenor.worlddot.data.Api
import net.mellenor.worlddot.server.DotServer
import net.mellenor.worlddot.ui.AppState
import net.mellenor.worlddot.ui.PlaceResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStateRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Arguments go west, south, east, north, giving the square from longitude 2 to 3 and latitude
     * 48 to 49 that holds the default point 48.5, 2.5.
     */
    private val view = Zone(2.0, 48.0, 3.0, 49.0)
    private lateinit var server: DotServer

    @After fun stop() = server.stop()

    /**
     * The fix is back-dated by `ageMs`, converted to nanoseconds by multiplying by 1,000,000. The
     * first test shows 5,000 ms is still fresh and 6,000 ms is not.
     */
    private fun fix(ageMs: Long = 0) = Location("gps").apply {
        latitude = 48.5
        longitude = 2.5
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000
    }

    /**
     * Each placement uses a new device id (`d0`, `d1` and so on), so no call is refused by a
     * device cooldown. The server then numbers the dots 1, 2, 3 in call order.
     */
    private var devices = 0
    private fun place(count: Int, lon: Double = 2.5, lat: Double = 48.5) =
        repeat(count) { Api(server.baseUrl).place(lat, lon, 0, BrushSize.SMALL, "d${devices++}") }

    private fun ids(state: AppState) = state.dots.map { it.id }

    @Test
    fun placeChecksPermissionNetworkAndFixInOrder() {
        server = Device.startServer()
        // The clock moves ahead so that back-dating a fix by 6 seconds still gives a positive
        // elapsed-realtime stamp.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val cm = shadowOf(manager)
        cm.setDefaultNetworkActive(false)
        val state = AppState(app)
        // The checks run in order: permission first (refused even with a good fix), then network
        // (with a null fix), then fix age, then an in-flight send.
        assertEquals(PlaceResult.NO_PERMISSION, state.place(fix()))
        Device.grant()
        state.refreshPermission()
        assertEquals(PlaceResult.OFFLINE, state.place(null))
        cm.setDefaultNetworkActive(true)
        // The shadow manager does not call callbacks on its own, so `onAvailable` is invoked by
        // hand to tell `AppState` the network is back.
        cm.networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        assertEquals(PlaceResult.NO_FRESH_FIX, state.place(null))
        assertEquals(PlaceResult.NO_FRESH_FIX, state.place(fix(ageMs = 6_000)))
        assertEquals(PlaceResult.SENT, state.place(fix(ageMs = 5_000)))
        // The send started on the line above is still pending, so a second place is refused as
        // `BUSY`; the wait lets it finish before the test ends.
        assertEquals(PlaceResult.BUSY, state.place(fix()))
        Device.until { !state.sending }
    }

    @Test
    fun placeRepliesSetDotsCooldownAndNotice() {
        server = Device.startServer()
        Device.grant()
        val state = AppState(app)
        assertEquals(PlaceResult.SENT, state.place(fix()))
        Device.until { !state.sending }
        assertEquals(listOf(48.5 to 2.5), state.dots.map { it.lat to it.lon })
        val now = { System.currentTimeMillis() }
        // `BrushSize.entries` runs small, medium, large, and only the size just used is cooling
        // down.
        assertEquals(listOf(true, false, false), BrushSize.entries.map { state.remainingMs(it, now()) > 0 })

        // A second `AppState` reads the stored cooldown and so answers `WAITING`; the `no-wait`
        // command lifts it for the next place.
        val restarted = AppState(app)
        Device.until { restarted.dots.isNotEmpty() }
        assertEquals(PlaceResult.WAITING, restarted.place(fix()))
        restarted.debugCommand("no-wait", 0.0, 0.0, 0.0)
        assertEquals(PlaceResult.SENT, restarted.place(fix()))
        Device.until { !restarted.sending }
        assertTrue(restarted.remainingMs(BrushSize.SMALL, now()) > 0)
        assertEquals(state.dots, restarted.dots)

        // With the server gone, place still reports `SENT`, but the failed reply leaves a notice
        // and starts no cooldown. The notice lasts more than 5.5 s and is gone by 6.1 s.
        server.stop()
        restarted.debugCommand("no-wait", 0.0, 0.0, 0.0)
        assertEquals(PlaceResult.SENT, restarted.place(fix()))
        Device.until { !restarted.sending }
        assertNotNull(restarted.notice)
        assertEquals(0L, restarted.remainingMs(BrushSize.SMALL, now()))
        Device.run(5_500)
        assertNotNull(restarted.notice)
        Device.run(600)
        assertNull(restarted.notice)
    }

    @Test
    fun syncPagesThroughTheGrownViewAndResumesAfterStoppingEarly() {
        server = Device.startServer(pageLimit = 2)
        place(2)
        place(1, lon = 3.3) // outside the view, inside the grown zone
        place(1, lon = 4.0) // outside the grown zone
        place(3)
        val state = AppState(app)
        state.viewChanged(view)
        // Dots 1, 2, 5, 6 and 7 lie in the view, 3 in the grown zone and 4 outside it, so six dots
        // arrive across pages of two.
        Device.until { state.dots.size == 6 }
        Device.settle()
        assertEquals(listOf(1L, 2L, 3L, 5L, 6L, 7L), ids(state))

        place(9, lat = 40.5, lon = 10.5) // ids 8 to 16 in a new zone: more than 4 pages of 2
        state.viewChanged(Zone(10.0, 40.0, 11.0, 41.0))
        // One round stops after eight of the nine new dots (four pages of two), giving 14. The
        // explicit `sync()` then resumes and brings the ninth.
        Device.until { state.dots.size == 14 }
        Device.settle()
        assertEquals(14, state.dots.size)
        state.sync()
        Device.until { state.dots.size == 15 }
    }

    @Test
    fun seedAndServerDotsMergeByIdWithoutDuplicates() {
        server = Device.startServer()
        place(3)
        val state = AppState(app)
        // The seed adds 300 dots with negative ids beside the three from the server, making 303 in
        // total.
        state.debugCommand("seed-spike", 48.5, 2.5, 16.0)
        state.viewChanged(view)
        Device.until { state.dots.size == 303 }
        state.debugCommand("seed-spike", 48.6, 2.5, 16.0) // same ids at another point: the new dots win
        Device.until { state.dots.first().lat == 48.6 }
        assertEquals(303, state.dots.size)
        // The list stays sorted by id with no repeats; the lowest seeded id is -1,000,300 and the
        // highest server id is 3.
        assertEquals(ids(state).sorted().distinct(), ids(state))
        assertEquals(listOf(-1_000_300L, 3L), listOf(ids(state).first(), ids(state).last()))
    }
}

package net.mellenor.worlddot

import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.core.Dot
import net.mellenor.worlddot.data.DotStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5: dots saved on the device earlier show at start without the server. */
@RunWith(RobolectricTestRunner::class)
class StoredDotsJobTest : AppTest() {
    override fun beforeLaunch() {
        server.stop()
        DotStore(app).apply { save(listOf(Dot(7L, LAT, LON, 0xE53935, BrushSize.LARGE, 0L))) }.close()
    }

    @Test
    fun dotsKeptOnTheDevice() {
        until { geoJson("worlddot-dots-100").contains("\"id\":7,") }
    }
}

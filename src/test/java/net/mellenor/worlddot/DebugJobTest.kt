package net.mellenor.worlddot

import android.content.Intent
import androidx.test.platform.app.InstrumentationRegistry
import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.data.DotStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 13: debug commands handed on from MainActivity's intent. */
@RunWith(RobolectricTestRunner::class)
class DebugJobTest : AppTest() {
    private fun command(name: String, zoom: Double = 16.0) = compose.runOnIdle {
        val intent = Intent().putExtra("debug", name).putExtra("lat", 45.0).putExtra("lon", 5.0).putExtra("zoom", zoom)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent)
    }

    private fun waiting() = state.remainingMs(BrushSize.SMALL, System.currentTimeMillis()) > 0

    @Test
    fun debugCommands() {
        command("seed-load")
        until { state.dots.size == 600 }
        until { geoJson("worlddot-dots-100").contains("\"id\":-3,") }
        command("seed-spike")
        until { state.dots.size == 900 }
        command("camera", zoom = 12.0)
        until { map().cameraPosition.target!!.latitude == 45.0 && map().cameraPosition.zoom == 12.0 }

        fix()
        click("Poser une dot")
        until { waiting() }
        command("no-wait")
        until { !waiting() }

        command("reset")
        until { state.dots.map { it.id } == listOf(1L) }
        assertEquals(listOf(1L), DotStore(app).loadAll().map { it.id })
    }
}

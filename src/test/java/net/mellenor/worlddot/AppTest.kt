/*
 * Base of the job tests: the server stand-in on loopback, location granted (unless a test says
 * otherwise) before MainActivity starts as a phone would start it; fix() then gives it a position.
 */
package net.mellenor.worlddot

import android.Manifest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.Dispatchers
import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.data.Api
import net.mellenor.worlddot.data.PlaceReply
import net.mellenor.worlddot.server.DotServer
import net.mellenor.worlddot.ui.AppState
import net.mellenor.worlddot.ui.MainActivity
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource

@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
abstract class AppTest {
    protected open val granted = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    protected lateinit var server: DotServer

    @get:Rule(order = 0)
    val device = object : ExternalResource() {
        override fun before() {
            Device.forgetApplication()
            server = Device.startServer()
            if (granted.isNotEmpty()) Device.grant(*granted)
            beforeLaunch()
        }

        override fun after() = server.stop()
    }

    /** Effects run on the main thread, as on a device, not on the test's own dispatcher. */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /** Runs after the server starts and before MainActivity does. */
    protected open fun beforeLaunch() {}

    protected val state: AppState get() = ViewModelProvider(compose.activity)[AppState::class.java]

    protected fun map(): MapLibreMap {
        var found: MapLibreMap? = null
        Device.mapView(compose.activity.window.decorView)!!.getMapAsync { found = it }
        until { found != null }
        return found!!
    }

    protected val app get() = RuntimeEnvironment.getApplication()

    protected fun style(): Style = map().let { m -> until { m.style != null }; m.style!! }

    protected fun geoJson(source: String): String = style().getSourceAs<GeoJsonSource>(source)!!.geoJson ?: ""

    protected fun click(text: String) = compose.onNodeWithText(text).performClick()
    protected fun tap(description: String) = compose.onNodeWithContentDescription(description).performClick()
    protected fun shown(text: String) = compose.onNodeWithText(text, substring = true).assertIsDisplayed()
    protected fun visibility(layer: String) = style().getLayer(layer)!!.visibility.value

    /** A fresh GPS fix at LAT/LON, received by the app. */
    protected fun fix() {
        Device.fix(LAT, LON)
        until { state.location.fix.value != null }
    }

    /** Runs the app until [done] holds (20 s of real time at most). */
    protected fun until(done: () -> Boolean) = Device.until {
        compose.waitForIdle()
        done()
    }

    /** A dot placed on the server by another device, as a neighbour would place it. */
    protected fun neighbourDot(size: BrushSize = BrushSize.SMALL, color: Int = 0x1E88E5, device: String = "neighbour") =
        (Api(server.baseUrl).place(LAT, LON, color, size, device) as PlaceReply.Placed).dot

    companion object {
        const val LAT = 48.8584
        const val LON = 2.2945
    }
}

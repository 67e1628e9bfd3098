/*
 * Base of the job tests: the server stand-in on loopback, location granted (unless a test says
 * otherwise) before MainActivity starts as a phone would start it; fix() then gives it a position.
 */
package net.mellenor.worlddot

import android.Manifest
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import net.mellenor.worlddot.server.DotServer
import net.mellenor.worlddot.ui.AppState
import net.mellenor.worlddot.ui.MainActivity
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource

abstract class AppTest {
    protected open val granted = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    protected lateinit var server: DotServer

    @get:Rule(order = 0)
    val device = object : ExternalResource() {
        override fun before() {
            server = Device.startServer()
            if (granted.isNotEmpty()) Device.grant(*granted)
        }

        override fun after() = server.stop()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    protected val state: AppState get() = ViewModelProvider(compose.activity)[AppState::class.java]

    protected fun map(): MapLibreMap {
        var found: MapLibreMap? = null
        fun find(view: View): MapView? =
            view as? MapView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(compose.activity.window.decorView)!!.getMapAsync { found = it }
        until { found != null }
        return found!!
    }

    protected fun style(): Style = map().let { m -> until { m.style != null }; m.style!! }

    protected fun geoJson(source: String): String = style().getSourceAs<GeoJsonSource>(source)!!.geoJson ?: ""

    /** A fresh GPS fix at LAT/LON, received by the app. */
    protected fun fix() {
        Device.fix(LAT, LON)
        until { state.location.fix.value != null }
    }

    /** Runs the app until [done] holds (10 s of real time at most). */
    protected fun until(done: () -> Boolean) {
        compose.waitForIdle()
        Device.settle(done)
        compose.waitUntil(10_000) { done() }
    }

    companion object {
        const val LAT = 48.8584
        const val LON = 2.2945
    }
}

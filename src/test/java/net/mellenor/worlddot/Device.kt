/*
 * What the tests and the start command need of the device: the server stand-in on loopback with
 * the app's setting pointed at it, granted location permissions, GPS fixes, and simulated time.
 */
package net.mellenor.worlddot

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import net.mellenor.worlddot.server.DotServer
import org.maplibre.android.maps.MapView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

object Device {
    fun startServer(pageLimit: Int = 500): DotServer =
        DotServer(pageLimit).start().also { System.setProperty("worlddot.api", it.baseUrl) }

    fun grant(vararg permissions: String = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /** A fresh fix from every provider, so whichever one the app listens to gets it. */
    fun fix(lat: Double, lon: Double, accuracy: Float = 8f) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)!!
        for (provider in manager.allProviders) {
            shadowOf(manager).simulateLocation(Location(provider).apply {
                latitude = lat
                longitude = lon
                this.accuracy = accuracy
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
    }

    /**
     * AndroidViewModelFactory keeps the first Application it saw in a static field; each test has
     * a new one, so the field is cleared for view models to get the current one.
     */
    fun forgetApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /** The map view under [view], as MainActivity shows it. */
    fun mapView(view: View): MapView? =
        view as? MapView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }

    /** Runs the main looper for [ms] of simulated time, letting background work post back. */
    fun run(ms: Long, stepMs: Long = 100) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(stepMs, left)))
            settle()
            left -= stepMs
        }
    }

    /** Runs the main looper, letting IO threads finish and post back, until [done] holds (20 s at most). */
    fun until(done: () -> Boolean) {
        val end = System.nanoTime() + 20_000_000_000L
        while (!done()) {
            check(System.nanoTime() < end) { "condition never held" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Lets IO threads finish and runs what they posted. */
    fun settle() = repeat(3) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

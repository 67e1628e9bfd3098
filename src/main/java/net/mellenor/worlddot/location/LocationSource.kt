/*
 * Tracks the device position by registering one listener with the platform location service and
 * publishing each delivered fix to a state flow. start() subscribes only when permission() grades
 * PRECISE and pickProvider() finds the fused or GPS provider. The running flag pairs start() with
 * stop(), so the listener is registered at most once. Callbacks run on the main executor, so fix
 * updates arrive on the main thread.
 */
package net.mellenor.worlddot.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Thin wrapper over the platform LocationManager. Exposes the latest fix as a StateFlow.
 * Requires ACCESS_FINE_LOCATION for a precise fix; coarse-only yields APPROXIMATE grade only.
 * On API 31+ the "fused" provider is preferred when available; otherwise GPS. Permissions are
 * requested by the caller (UI); without a permission this just reports DENIED.
 */
@SuppressLint("MissingPermission") // permission is checked in permission()/start()
class LocationSource(context: Context) {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(LocationManager::class.java)!!
    /**
     * Stays null until the first fix, and keeps the last fix after stop(), which never clears it.
     */
    private val _fix = MutableStateFlow<Location?>(null)
    val fix: StateFlow<Location?> = _fix
    /**
     * Set only after requestLocationUpdates returns, so a throwing request leaves the source
     * stopped and start() can be retried.
     */
    private var running = false

    /**
     * Held as a single instance so removeUpdates in stop() unregisters exactly what start()
     * registered.
     */
    private val listener = LocationListenerCompat { location -> _fix.value = location }

    /** Best grade currently allowed by the granted permissions. */
    fun permission(): LocationPermission = when {
        // Fine is checked first, so holding both permissions yields PRECISE.
        granted(Manifest.permission.ACCESS_FINE_LOCATION) -> LocationPermission.PRECISE
        granted(Manifest.permission.ACCESS_COARSE_LOCATION) -> LocationPermission.APPROXIMATE
        else -> LocationPermission.DENIED
    }

    /** Whether location is enabled system-wide. */
    fun isLocationEnabled(): Boolean = LocationManagerCompat.isLocationEnabled(manager)

    /** Start receiving fixes. Safe to call repeatedly; no-op without a precise permission or a usable provider. */
    fun start() {
        // An APPROXIMATE grade also returns here, so coarse-only access never starts updates.
        if (running || permission() != LocationPermission.PRECISE) return
        val provider = pickProvider() ?: return
        // With a 1000 ms minimum interval and a zero minimum distance, fixes are requested every
        // second even while stationary.
        val request = LocationRequestCompat.Builder(UPDATE_INTERVAL_MS)
            .setQuality(LocationRequestCompat.QUALITY_HIGH_ACCURACY)
            .setMinUpdateIntervalMillis(UPDATE_INTERVAL_MS)
            .setMinUpdateDistanceMeters(0f)
            .build()
        LocationManagerCompat.requestLocationUpdates(
            manager, provider, request, ContextCompat.getMainExecutor(appContext), listener,
        )
        running = true
    }

    fun stop() {
        if (!running) return
        LocationManagerCompat.removeUpdates(manager, listener)
        running = false
    }

    private fun pickProvider(): String? {
        val providers = manager.allProviders
        return when {
            // The FUSED_PROVIDER constant exists only from API 31, so the version is checked
            // before looking for it.
            Build.VERSION.SDK_INT >= 31 && providers.contains(LocationManager.FUSED_PROVIDER) -> LocationManager.FUSED_PROVIDER
            providers.contains(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            else -> null
        }
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED

    companion object {
        /** Desired fix rate: 1 Hz. */
        private const val UPDATE_INTERVAL_MS = 1000L

        /** Age of [location] in ms vs [nowElapsedNanos], never negative. */
        fun ageMs(location: Location, nowElapsedNanos: Long = SystemClock.elapsedRealtimeNanos()): Long =
            ((nowElapsedNanos - location.elapsedRealtimeNanos) / 1_000_000L).coerceAtLeast(0L)
    }
}

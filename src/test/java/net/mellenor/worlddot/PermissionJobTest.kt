/*
 * Drives the location permission flow on an activity that starts with no permissions granted. The
 * first request is checked for fine then coarse location. `answer()` then replies to each request
 * with whatever the device grants at that moment, and the card text is checked after each reply.
 * The settings button must open this package's app details screen. Granting coarse location before
 * fine covers the approximate-only card, and only the precise state plus a GPS fix brings up the
 * accuracy line.
 */
package net.mellenor.worlddot

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import net.mellenor.worlddot.location.LocationPermission
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 2: location asked once at start, a card per missing grade, the settings shortcut. */
@RunWith(RobolectricTestRunner::class)
class PermissionJobTest : AppTest() {
    /**
     * Nothing is listed as granted, so the request made at launch meets denied location
     * permissions.
     */
    override val granted = emptyArray<String>()

    /** Answers the app's last permission request with what is granted now. */
    private fun answer() = compose.runOnIdle {
        // Robolectric only records permission requests and shows no dialog, so the callback has to
        // be fed by hand from the last recorded request.
        val request = shadowOf(compose.activity).lastRequestedPermission
        // Results mirror `checkSelfPermission`, so a `Device.grant` made beforehand comes back as
        // `PERMISSION_GRANTED` in the reply, and anything else as denied.
        val results = request.requestedPermissions.map { compose.activity.checkSelfPermission(it) }.toIntArray()
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    }

    @Test
    fun locationPermission() {
        // No click has happened yet, so this recorded request is the one the activity makes at
        // start.
        val asked = shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked)
        answer()
        shown("WorldDot a besoin de votre position")
        click("Open settings")
        val settings = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:net.mellenor.worlddot", settings.dataString)

        // Only coarse is granted here, so after `Allow` the card must switch to the exact-position
        // text while fine location stays denied.
        Device.grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        click("Allow")
        answer()
        shown("Il lui faut la position exacte")
        assertEquals(PackageManager.PERMISSION_DENIED, compose.activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION))

        Device.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        click("Allow")
        answer()
        // The permission state changes after the result callback, so the test polls until it reads
        // `PRECISE` before giving a fix.
        until { state.permission == LocationPermission.PRECISE }
        fix()
        shown("Position à ±8 m")
    }
}

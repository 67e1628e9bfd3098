/*
 * Root composable that wires location-permission requests and an app-settings shortcut into
 * MapScreen and ties location updates to the lifecycle. AppState's permission is refreshed and
 * location is started after every permission result and every resume, so updates begin right after
 * a grant and again on return from the settings screen.
 */
package net.mellenor.worlddot.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import net.mellenor.worlddot.location.LocationPermission

@Composable
fun WorldDotApp(
    state: AppState,
) {
    val context = LocalContext.current
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Runs whatever the user answered, so location is started even after a denial.
            state.refreshPermission()
            state.location.start()
        }
    // Remembered against the launcher so MapScreen receives the same lambda across recompositions.
    val requestLocation =
        remember(permissionLauncher) {
            {
                // Asking for both fine and coarse lets the user grant approximate location only.
                permissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
        }
    val openSettings =
        remember(context) {
            {
                // The new-task flag lets this start from a context that is not an Activity.
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }

    // Ask for location once on first composition unless precise access is already granted.
    LaunchedEffect(Unit) {
        if (state.permission != LocationPermission.PRECISE) {
            requestLocation()
        }
    }

    // Re-reads the permission and starts location updates on resume; stops them on
    // pause or dispose.
    LifecycleResumeEffect(Unit) {
        state.refreshPermission()
        state.location.start()
        onPauseOrDispose { state.location.stop() }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        MapScreen(state, requestLocation, openSettings)
    }
}

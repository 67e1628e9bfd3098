/*
 * The app's start: initialises MapLibre before any MapView exists, takes AppState as its view
 * model and shows WorldDotApp. A debug command given as the string extra "debug" (with the double
 * extras "lat", "lon" and "zoom") is handed on to AppState at creation and with each new intent.
 */
package net.mellenor.worlddot.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import org.maplibre.android.MapLibre

class MainActivity : ComponentActivity() {

    private val state: AppState by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MapLibre.getInstance(this)
        setContent { WorldDotApp(state) }
        handDebugCommand(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handDebugCommand(intent)
    }

    private fun handDebugCommand(intent: Intent) {
        val command = intent.getStringExtra("debug") ?: return
        state.debugCommand(
            command,
            intent.getDoubleExtra("lat", 0.0),
            intent.getDoubleExtra("lon", 0.0),
            intent.getDoubleExtra("zoom", 0.0),
        )
    }
}

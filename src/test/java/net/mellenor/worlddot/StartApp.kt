/*
 * The start command (not a test; `mvn -B test` skips it): starts the server stand-in on loopback,
 * grants location, gives a GPS fix, launches MainActivity as a phone would (optionally with a debug
 * command), runs half a minute of simulated time, prints what the app holds and writes a screenshot.
 *   mvn -B test -Dtest=StartApp [-Dlat=48.8584 -Dlon=2.2945] [-Ddebug=seed-load]
 */
package net.mellenor.worlddot

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.lifecycle.ViewModelProvider
import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.ui.AppState
import net.mellenor.worlddot.ui.MainActivity
import org.junit.Test
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val lat = System.getProperty("lat", "48.8584").toDouble()
        val lon = System.getProperty("lon", "2.2945").toDouble()
        val server = Device.startServer()
        Device.grant()
        Device.fix(lat, lon)
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("debug")?.let {
            intent.putExtra("debug", it).putExtra("lat", lat).putExtra("lon", lon).putExtra("zoom", 16.0)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        repeat(30) {
            Device.fix(lat, lon)
            Device.run(1_000)
        }
        val state = ViewModelProvider(activity)[AppState::class.java]
        var style: Style? = null
        Device.mapView(activity.window.decorView)?.getMapAsync { style = it.style }
        Device.run(100)
        val sources = BrushSize.entries.joinToString(" ") { size ->
            val json = style?.getSourceAs<GeoJsonSource>("worlddot-dots-${size.diameterMeters}")?.geoJson ?: ""
            "${size.label}=${json.split("\"Feature\"").size - 1}"
        }
        println("WorldDot: permission=${state.permission} online=${state.online} dots=${state.dots.size} notice=${state.notice} map sources: $sources")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/worlddot-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("WorldDot: screenshot ${file.absolutePath}")
        server.stop()
    }
}

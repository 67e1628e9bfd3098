// Guards MapController's style work: per-size dot sources, road opacity, label/marker visibility, view reports.
package net.mellenor.worlddot.rules

import android.os.Looper
import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.core.Dot
import net.mellenor.worlddot.core.Zone
import net.mellenor.worlddot.ui.MapController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapControllerRulesTest {
    /**
     * `getMapAsync` delivers on the main looper; idling it runs the callback, so the map exists
     * before `controller` is built in the next initialiser.
     */
    private val map: MapLibreMap = run {
        var found: MapLibreMap? = null
        MapView(RuntimeEnvironment.getApplication()).getMapAsync { found = it }
        idle()
        found!!
    }
    private val controller = MapController(map, 2f)
    private val zones = ArrayList<Zone>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The style is set and handed to the controller in its loaded callback, then the looper is
     * idled so that work runs before any assertion.
     */
    private fun load() { map.setStyle("x") { controller.onStyleLoaded(it) }; idle() }
    private fun source(id: String) = map.style!!.getSourceAs<GeoJsonSource>(id)!!
    private fun visibility(id: String) = map.style!!.getLayer(id)!!.visibility.value
    private fun opacity(id: String) = (map.style!!.getLayer(id) as LineLayer).lineOpacity
    private fun dot(id: Long, size: BrushSize) = Dot(id, 48.85, 2.29, 0xE53935, size, 0)

    @Test
    fun valuesSetBeforeTheStyleApplyWhenItLoads() {
        controller.setDots(listOf(dot(1, BrushSize.SMALL)))
        controller.setLabelsVisible(false)
        controller.setMarkerVisible(false)
        controller.setRoadOpacity(0.25f)
        controller.setOnViewIdle { zones += it }
        idle()
        // No view report arrives before a style is loaded; loading then applies every stored value
        // and sends exactly one report.
        assertTrue(zones.isEmpty())
        load()
        assertTrue(source("worlddot-dots-20").geoJson.contains("\"id\":1"))
        assertEquals("none", visibility("place-label"))
        assertEquals(listOf("none", "none"), listOf(visibility("worlddot-me"), visibility("worlddot-me-halo")))
        // Road-minor opacity is scaled from a base of 0.8, so 0.25 becomes 0.2.
        assertEquals(0.2f, opacity("road-minor").value!!, 1e-6f)
        assertEquals(1, zones.size)
    }

    @Test
    fun dotsFillOnlyTheirSizeSourceAndRewriteOnlyOnChange() {
        load()
        val dots = listOf(dot(1, BrushSize.SMALL), dot(2, BrushSize.LARGE), dot(3, BrushSize.SMALL))
        controller.setDots(dots)
        val small = source("worlddot-dots-20").geoJson
        val large = source("worlddot-dots-100").geoJson
        assertTrue(small.contains("\"id\":1") && small.contains("\"id\":3") && !small.contains("\"id\":2"))
        assertTrue(large.contains("\"id\":2") && !large.contains("\"id\":1"))
        // A size with no dots still gets an empty FeatureCollection.
        assertEquals("""{"type":"FeatureCollection","features":[]}""", source("worlddot-dots-50").geoJson)

        // Writing `kept` into the sources shows whether the controller writes them again.
        for (id in listOf("worlddot-dots-20", "worlddot-dots-100")) source(id).setGeoJson("kept")
        // An equal copy of the list leaves both sources untouched. Adding a small dot rewrites
        // only the 20 m source.
        controller.setDots(dots.toList())
        assertEquals(listOf("kept", "kept"), listOf(source("worlddot-dots-20").geoJson, source("worlddot-dots-100").geoJson))
        controller.setDots(dots + dot(4, BrushSize.SMALL))
        assertTrue(source("worlddot-dots-20").geoJson.contains("\"id\":4"))
        assertEquals("kept", source("worlddot-dots-100").geoJson)
    }

    @Test
    fun roadOpacityScalesConstantsAndReplacesExpressionsBelowFull() {
        load()
        controller.setRoadOpacity(0.7f)
        // Road-minor scales its 0.8 constant: 0.7 gives 0.56 and 0.5 gives 0.4. Road-major's
        // expression is replaced by the plain 0.7 below full opacity.
        assertEquals(0.56f, opacity("road-minor").value!!, 1e-6f)
        assertEquals(0.7f, opacity("road-major").value!!, 1e-6f)
        controller.setRoadOpacity(0.5f)
        assertEquals(0.4f, opacity("road-minor").value!!, 1e-6f)
        controller.setRoadOpacity(1f)
        assertEquals(0.8f, opacity("road-minor").value!!, 1e-6f)
        // At full opacity the road-major expression reading each feature's `opacity` comes back.
        assertEquals("[\"get\",\"opacity\"]", opacity("road-major").expression.toString())
        val fills = listOf("background", "building", "worlddot-dots-20").map { (map.style!!.getLayer(it) as FillLayer).fillOpacity.value }
        // Fill layers, the dot layer included, keep opacity 1 whatever the road setting.
        assertEquals(listOf(1f, 1f, 1f), fills)
    }

    @Test
    fun togglesAndCameraMovesReachTheStyleAndListener() {
        load()
        controller.setLabelsVisible(false)
        assertEquals("none", visibility("place-label"))
        controller.setLabelsVisible(true)
        assertEquals("visible", visibility("place-label"))
        controller.setMarkerVisible(false)
        controller.setMarkerVisible(true)
        // The marker is two layers, the point and its halo, and they are always switched together.
        assertEquals(listOf("visible", "visible"), listOf(visibility("worlddot-me"), visibility("worlddot-me-halo")))
        controller.setMarkerVisible(false)
        assertEquals(listOf("none", "none"), listOf(visibility("worlddot-me"), visibility("worlddot-me-halo")))

        controller.setOnViewIdle { zones += it }
        controller.jumpTo(48.85, 2.29, 14.0)
        idle()
        val last = zones.last()
        // Two reports are expected by the end. The last one must contain the point jumped to, as a
        // check that the reported zone follows the camera.
        assertTrue("$zones", zones.size == 2 && last.west < 2.29 && 2.29 < last.east && last.south < 48.85 && 48.85 < last.north)
    }
}

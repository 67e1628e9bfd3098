/*
 * Drives a MapLibre map. The constructor fixes gestures, logo placement, the tap and camera-idle
 * listeners and the starting camera, and onStyleLoaded adds the sources and layers for dots, the
 * preview and the location marker to the loaded style. Public setters only store state and call a
 * matching apply function; each apply function returns early while no style is loaded.
 * onStyleLoaded calls every apply function at its end, so values set before the style exists are
 * pushed then, and a newly loaded style gets all current state again. Visible-area reports go out
 * on camera idle and never before a style exists.
 */
package net.mellenor.worlddot.ui

import android.graphics.Bitmap
import android.view.Gravity

import java.util.Locale

import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.core.Dot
import net.mellenor.worlddot.core.DotGeoJson
import net.mellenor.worlddot.core.Zone

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.PropertyValue
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * Controls the MapLibre map: paints the dots with one source and layer per brush size,
 * shows a preview of the proposed dot and a my-location marker, and manages the
 * visibility of labels and the opacity of road layers.
 */
class MapController(private val map: MapLibreMap, density: Float) {

    /**
     * Stays null until onStyleLoaded; every apply function and reportView treat null as not ready
     * and do nothing.
     */
    private var style: Style? = null

    /**
     * Ids of the style's SymbolLayers (labels), collected when the style loads;
     * their visibility follows [labelsVisible].
     */
    private var labelLayerIds: List<String> = emptyList()

    /** Road/transport layers with their ORIGINAL style opacity. The opacity slider changes only
     * these. A constant original is multiplied by the slider value; an expression original is
     * kept at full opacity and replaced by the slider value otherwise. */
    private class RoadLayer(
        val layer: Layer,
        val original: PropertyValue<Float>?,
    )
    /**
     * Rebuilt on every onStyleLoaded from the layers above the last building layer.
     */
    private var roadLayers: List<RoadLayer> = emptyList()
    /**
     * Slider value, kept in 0..1 by setRoadOpacity; at the start 0.5, so constant-opacity road
     * layers show at half their style opacity once the style loads.
     */
    private var roadOpacity = 0.5f

    private var markerVisible = true
    /**
     * A no-op until setOnTap replaces it.
     */
    private var onTap: () -> Unit = {}

    /**
     * Receives the zone of the visible area after each camera stop, and once when the
     * style loads.
     */
    private var onViewIdle: (Zone) -> Unit = {}

    /**
     * Proposed-but-not-yet-created dot as one serialized feature, drawn with a
     * translucent fill and a thin dashed outline.
     */
    private var preview: String? = null

    /** User position — a small pin, not a brush-size dot. */
    private var myLocation: LatLng? = null

    /** Per brush size, the key (dot count + last id) last pushed to its source; the source
     * is rewritten only when this key changes. */
    private val shown = HashMap<BrushSize, Pair<Int, Long>>()

    /**
     * dot id → its already-serialized GeoJSON feature, computed once and reused; the
     * collection is still assembled from the cached features every time.
     */
    private val featureCache = HashMap<Long, String>()

    /**
     * density converts dp to pixels. The logo sits 12dp from the left and 44dp from the top; the
     * attribution shares that top margin and is shifted a further 92dp right so it sits beside the
     * logo.
     */
    init {
        with(map.uiSettings) {
            isRotateGesturesEnabled = false // north stays up
            isTiltGesturesEnabled = false
            isCompassEnabled = false
            logoGravity = Gravity.TOP or Gravity.START
            setLogoMargins((12 * density).toInt(), (44 * density).toInt(), 0, 0)
            attributionGravity = Gravity.TOP or Gravity.START
            setAttributionMargins((12 * density).toInt() + (92 * density).toInt(), (44 * density).toInt(), 0, 0)
        }

        // Also fires before any style exists; reportView ignores those calls.
        map.addOnCameraIdleListener { reportView() }

        // Taps are forwarded; the click is not consumed.
        map.addOnMapClickListener {
            onTap()
            // Returning false leaves the click unhandled, so other map click listeners still
            // receive it.
            false
        }

        // Initial view: the whole world.
        map.setCameraPosition(
            CameraPosition.Builder().target(LatLng(25.0, 5.0)).zoom(1.2).build(),
        )
    }

    /**
     * Expected once per loaded style. It adds sources and layers with fixed ids, then pushes all
     * stored state into them.
     */
    fun onStyleLoaded(loaded: Style) {
        val layers = loaded.layers
        // The first id in this list is the lowest label layer in drawing order, which is used
        // below as a fallback insertion point.
        labelLayerIds = layers.filterIsInstance<SymbolLayer>().map { it.id }
        val firstLabel = labelLayerIds.firstOrNull()

        // The paint goes right above the LAST building layer (a FillLayer with source
        // layer "building"); everything above it stays over the paint.
        val afterBuildings = layers.indexOfLast {
            // indexOfLast gives -1 when the style has no such layer, and getOrNull then leaves
            // paintAnchor null.
            it is FillLayer && it.sourceLayer == "building"
        }
        val paintAnchor = layers.getOrNull(afterBuildings)?.id
        // Line and fill layers above the last building are the road layers the opacity
        // slider controls. Without an anchor there are none.
        roadLayers = if (afterBuildings < 0) {
            emptyList()
        } else {
            // Example: for layers [background, building, road-line, area-fill, place-label],
            // afterBuildings is 1, the anchor is "building", and the road layers are road-line and
            // area-fill; the SymbolLayer is skipped.
            layers.drop(afterBuildings + 1).mapNotNull { ly ->
                when (ly) {
                    is LineLayer -> RoadLayer(ly, ly.lineOpacity)
                    is FillLayer -> RoadLayer(ly, ly.fillOpacity)
                    else -> null
                }
            }
        }
        var aboveAnchor = paintAnchor
        // Sizes are added in BrushSize.entries order, and every branch below puts a later size
        // above an earlier one: above the moving anchor, directly below the same first label, or
        // appended on top.
        for (size in BrushSize.entries) {
            loaded.addSource(GeoJsonSource(sourceId(size)))
            // fill-color reads each dot's own color property, so a single layer per size
            // serves every hue.
            val layer = FillLayer(layerId(size), sourceId(size)).withProperties(
                PropertyFactory.fillColor(Expression.toColor(Expression.get("color"))),
                PropertyFactory.fillOpacity(1.0f),
                PropertyFactory.fillAntialias(false),
            )
            // Above the anchor if there is one, else below the first label, else on top.
            aboveAnchor?.let { loaded.addLayerAbove(layer, it) }
                ?: firstLabel?.let { loaded.addLayerBelow(layer, it) }
                ?: loaded.addLayer(layer)
            // Only the anchor branch needs the id carried forward; the other two branches already
            // stack each new layer above the previous one.
            if (aboveAnchor != null) aboveAnchor = layer.id
        }

        // The preview is a PROPOSED dot: same color property as real dots, but translucent.
        loaded.addSource(GeoJsonSource(PREVIEW_SOURCE))
        // Placed by the same rule as the dot layers, so the preview draws above every brush-size
        // layer.
        val previewFill = FillLayer(PREVIEW_FILL_LAYER, PREVIEW_SOURCE).withProperties(
            PropertyFactory.fillColor(Expression.toColor(Expression.get("color"))),
            PropertyFactory.fillOpacity(0.55f),
            PropertyFactory.fillAntialias(false),
        )
        // Dark dashed outline on top of the preview fill, setting it apart from saved dots.
        val previewOutline = LineLayer(PREVIEW_LINE_LAYER, PREVIEW_SOURCE).withProperties(
            PropertyFactory.lineColor("#1B1B1B"),
            PropertyFactory.lineWidth(1.5f),
            PropertyFactory.lineDasharray(arrayOf(3f, 2.5f)),
        )
        aboveAnchor?.let { loaded.addLayerAbove(previewFill, it) }
            ?: firstLabel?.let { loaded.addLayerBelow(previewFill, it) }
            ?: loaded.addLayer(previewFill)
        // Sits directly above the preview fill, so the dashes stay visible over the translucent
        // color.
        loaded.addLayerAbove(previewOutline, PREVIEW_FILL_LAYER)

        loaded.addSource(GeoJsonSource(ME_SOURCE))
        // Two rings on top of everything: a wide white one and a dark one above it.
        // Both circles have zero fill opacity, so only their strokes show.
        val haloRadius = 9f
        // addLayer appends at the top of the style, so the marker draws above labels too; the halo
        // goes in first and the dark ring is added above it.
        loaded.addLayer(
            CircleLayer(ME_HALO_LAYER, ME_SOURCE).withProperties(
                PropertyFactory.circleRadius(haloRadius), PropertyFactory.circleOpacity(0f),
                PropertyFactory.circleStrokeColor("#FFFFFF"), PropertyFactory.circleStrokeWidth(5f),
            ),
        )
        loaded.addLayer(
            CircleLayer(ME_LAYER, ME_SOURCE).withProperties(
                PropertyFactory.circleRadius(10.5f), PropertyFactory.circleOpacity(0f),
                PropertyFactory.circleStrokeColor("#1B1B1B"), PropertyFactory.circleStrokeWidth(2f),
            ),
        )

        style = loaded
        // The new style's sources start empty, so keys left from an earlier style would make
        // applyDots skip them.
        shown.clear()
        applyDots()
        applyLabels()
        applyRoadOpacity()
        applyMarkerVisible()
        applyMyLocation()
        applyPreview()
        // The first visible-area report; camera-idle reports before this point were ignored.
        reportView()
    }

    /** Shows a preview dot WITHOUT an id (the preview is not a stored dot); size and color
     * are those of the current brush. */
    fun setPreview(lat: Double, lon: Double, size: BrushSize, color: Int) {
        // Serialized directly rather than through featureCache, so its id of 0 never enters the
        // cache shared with stored dots.
        preview = DotGeoJson.feature(Dot(0L, lat, lon, color, size, 0L))
        applyPreview()
    }

    /** Pads the camera by [px] at the bottom edge so that the target lies above the bottom
     * sheet. Nothing happens when the current bottom padding already matches. */
    fun setBottomInset(px: Int) {
        // The padding array is left, top, right, bottom, so index 3 is the bottom; it may be null.
        // The value is truncated by toInt, so a bottom of 299.6 compares equal to 299.
        val current = map.cameraPosition.padding
        if (current?.getOrNull(3)?.toInt() == px) return
        val pos = map.cameraPosition
        // Keeps the current target and zoom, sets the other three sides to 0, and eases over 200
        // ms.
        map.easeCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder().target(pos.target).zoom(pos.zoom)
                    .padding(0.0, 0.0, 0.0, px.toDouble()).build(),
            ),
            200,
        )
    }

    fun clearPreview() {
        // A null preview produces an empty collection in applyPreview, so the preview layers draw
        // nothing.
        preview = null
        applyPreview()
    }

    /** Subscribes to visible-area changes; also reports right away if the style is loaded. */
    fun setOnViewIdle(listener: (Zone) -> Unit) {
        onViewIdle = listener
        // Reports at once when a style is loaded; otherwise the first report comes from
        // onStyleLoaded.
        reportView()
    }

    private fun reportView() {
        if (style == null) return // nothing is reported before onStyleLoaded
        // true ignores camera padding, so the reported bounds cover the whole map view, including
        // the part under the bottom sheet.
        val bounds = map.projection.getVisibleRegion(true).latLngBounds
        // Zone.ofView takes west, south, east, north in that order.
        onViewIdle(Zone.ofView(bounds.longitudeWest, bounds.latitudeSouth, bounds.longitudeEast, bounds.latitudeNorth))
    }

    /** Called on every map tap. */
    fun setOnTap(listener: () -> Unit) {
        onTap = listener
    }

    fun setDots(value: List<Dot>) {
        // Stored even before the style loads; applyDots rewrites only the brush sizes whose count
        // or last id changed.
        dots = value
        applyDots()
    }

    /** How much roads show over the map (0 — none at all, 1 — as in original style). */
    fun setRoadOpacity(value: Float) {
        // For example, 1.4 becomes 1 and -0.2 becomes 0.
        roadOpacity = value.coerceIn(0f, 1f)
        applyRoadOpacity()
    }

    /** Shows or hides the my-location marker. */
    fun setMarkerVisible(value: Boolean) {
        markerVisible = value
        applyMarkerVisible()
    }

    /** Takes a snapshot of the map and passes the bitmap to [onReady]. */
    fun snapshot(onReady: (Bitmap) -> Unit) {
        // The bitmap arrives later, in MapLibre's snapshot callback, not before this call returns.
        map.snapshot { bitmap ->
            onReady(bitmap)
        }
    }

    /** Shows or hides the style's label layers. */
    fun setLabelsVisible(value: Boolean) {
        labelsVisible = value
        applyLabels()
    }

    /**
     * Starts true, so labels are shown unless setLabelsVisible turns them off.
     */
    private var labelsVisible = true

    fun setMyLocation(lat: Double, lon: Double) {
        myLocation = LatLng(lat, lon)
        applyMyLocation()
    }

    /**
     * Centers on the point, zooming in to at least 18 but never zooming out.
     */
    fun centerOn(lat: Double, lon: Double, animated: Boolean) {
        // For example, at zoom 12 the camera goes to 18, while at zoom 19.5 it stays at 19.5.
        val targetZoom = maxOf(map.cameraPosition.zoom, 18.0)
        val update = CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), targetZoom)
        // The animated path takes 600 ms; otherwise the camera jumps at once.
        if (animated) map.animateCamera(update, 600) else map.moveCamera(update)
    }

    /**
     * Moves the camera instantly, without animation.
     */
    fun jumpTo(lat: Double, lon: Double, zoom: Double) {
        // The zoom is used as given, with none of the floor that centerOn applies.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), zoom))
    }

    // Kept here so they can be applied once the style is loaded.
    private var dots: List<Dot> = emptyList()

    private fun applyDots() {
        val loadedStyle = style ?: return

        // One pass: bucket the dots by brush size, keeping their order inside each bucket —
        // that is the order of features inside the layer.
        val bySize = dots.groupBy { it.size }

        for (size in BrushSize.entries) {
            val sizeDots = bySize[size].orEmpty()
            // For example, three dots of this size with 42 as the last id give (3, 42), and no
            // dots give (0, -1). Only a change in this pair makes the source be rewritten.
            val key = sizeDots.size to (sizeDots.lastOrNull()?.id ?: -1L)
            if (shown[size] == key) continue
            // Only dots not yet in the cache are serialized; the collection is joined
            // from the cached features.
            loadedStyle.getSourceAs<GeoJsonSource>(sourceId(size))
                ?.setGeoJson(DotGeoJson.collection(
                    sizeDots.map { dot -> featureCache.getOrPut(dot.id) { DotGeoJson.feature(dot) } },
                ))
            // The key is recorded even when the source lookup returned null.
            shown[size] = key
        }

        // The cache is dropped whenever there are no dots at all.
        if (dots.isEmpty()) featureCache.clear()
    }

    private fun applyLabels() {
        val loadedStyle = style ?: return
        // These are the two MapLibre visibility values.
        val vis = if (labelsVisible) "visible" else "none"
        for (id in labelLayerIds) loadedStyle.getLayer(id)?.setProperties(PropertyFactory.visibility(vis))
    }

    private fun applyRoadOpacity() {
        if (style == null) return
        for (road in roadLayers) {
            val original = road.original
            val isLine = road.layer is LineLayer
            // Expression originals cannot be scaled, so they are either restored unchanged or
            // overridden with the plain slider value.
            val value = if (original != null && original.isExpression) {
                // At full opacity the original expression is restored as is; otherwise
                // it is replaced by the constant slider value.
                val expr = original.expression
                // Slider values of 0.999 and up count as full opacity. At 0.7, for example, the
                // layer gets a constant 0.7 in place of its expression.
                if (roadOpacity >= 0.999f && expr != null) {
                    if (isLine) PropertyFactory.lineOpacity(expr) else PropertyFactory.fillOpacity(expr)
                } else {
                    if (isLine) PropertyFactory.lineOpacity(roadOpacity) else PropertyFactory.fillOpacity(roadOpacity)
                }
            } else {
                // Example: an original constant of 0.8 at slider 0.5 gives 0.4; with no original
                // value the base is 1, so the result is 0.5.
                val base = if (original != null && original.isValue) original.value else null
                val constant = (base ?: 1f) * roadOpacity
                if (isLine) PropertyFactory.lineOpacity(constant) else PropertyFactory.fillOpacity(constant)
            }
            // Only these layers change; the preview, marker and dot layers keep their own opacity.
            road.layer.setProperties(value)
        }
    }

    private fun applyPreview() {
        val loadedStyle = style ?: return
        // listOfNotNull turns a null preview into an empty collection, which clears the preview
        // source.
        loadedStyle.getSourceAs<GeoJsonSource>(PREVIEW_SOURCE)
            ?.setGeoJson(DotGeoJson.collection(listOfNotNull(preview)))
    }

    private fun applyMarkerVisible() {
        val loadedStyle = style ?: return
        val vis = if (markerVisible) "visible" else "none"
        // The halo and the ring are toggled together so they never show apart.
        listOf(ME_HALO_LAYER, ME_LAYER).forEach { id ->
            loadedStyle.getLayer(id)?.setProperties(PropertyFactory.visibility(vis))
        }
    }

    private fun applyMyLocation() {
        val loadedStyle = style ?: return
        // Without a location the source is left as it is, so nothing is drawn until the first
        // setMyLocation.
        val loc = myLocation ?: return // no fix — no marker
        // GeoJSON is built by hand with Locale.ROOT so the decimal separator is always a dot,
        // whatever the device locale.
        val line = String.format(Locale.ROOT,
            """{"type":"Feature","properties":{},"geometry":{"type":"Point","coordinates":[%.7f,%.7f]}}""",
            loc.longitude, loc.latitude)
        // GeoJSON puts longitude before latitude; the coordinates carry seven decimal places.
        loadedStyle.getSourceAs<GeoJsonSource>(ME_SOURCE)?.setGeoJson(line)
    }

    private companion object {
        /**
         * Ids derive from diameterMeters, so each brush size needs its own diameter to get its own
         * source and layer.
         */
        fun sourceId(size: BrushSize) = "worlddot-dots-${size.diameterMeters}"
        fun layerId(size: BrushSize) = "worlddot-dots-${size.diameterMeters}"

        const val ME_SOURCE = "worlddot-me"
        const val ME_LAYER = "worlddot-me"
        const val PREVIEW_SOURCE = "worlddot-preview"
        const val PREVIEW_FILL_LAYER = "worlddot-preview-fill"
        const val PREVIEW_LINE_LAYER = "worlddot-preview-line"
        const val ME_HALO_LAYER = "worlddot-me-halo"

    }
}

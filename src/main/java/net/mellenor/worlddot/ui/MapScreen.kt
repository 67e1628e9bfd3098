/*
 * Shows a MapLibre map in Compose, with map controls and a bottom panel layered on top that read
 * and change AppState. A MapController is created once the map is ready and published through
 * controllerState. Keyed LaunchedEffects then push AppState fields and the location fix into it;
 * each effect reruns when the controller or its own inputs change, and does nothing while the
 * controller is null. MapLifecycle forwards the host lifecycle to the MapView. The controller
 * starts when the screen enters composition and is torn down when it leaves. Capture mode
 * replaces the controls with a framing overlay whose frame captureFrame snapshots and saves.
 */
package net.mellenor.worlddot.ui

import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Label
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.mellenor.worlddot.core.Cooldown
import net.mellenor.worlddot.location.LocationPermission
import net.mellenor.worlddot.location.LocationSource
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/**
 * Dark tint shared by the control icons; it is internal so other UI code in the module can reuse
 * it.
 */
internal val Ink = Color(0xFF1B1B1B)
private val Paper = Color(0xFFFDFCF9)

/** Couleur de point opaque à partir d'une valeur 0xRRGGBB. */
fun dotColor(rgb: Int): Color = Color((rgb.toLong() and 0xFFFFFFL) or 0xFF000000L)

/**
 * The permission and settings callbacks are not used here directly; they are only passed on to
 * BottomArea.
 */
@Composable
fun MapScreen(state: AppState, onRequestPermission: () -> Unit, onOpenSettings: () -> Unit) {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    // Remembered so that recomposition reuses one MapView; the same instance goes to AndroidView's
    // factory, MapLifecycle and the controller.
    val mapView = remember { MapView(context) }
    // Stays null until getMapAsync delivers the map. Every controller effect below is keyed on it,
    // so they all rerun when it turns non-null and apply the state that is current then.
    val controllerState = remember { mutableStateOf<MapController?>(null) }
    // Kept in composition rather than in AppState, so the one-time centering happens again only
    // after the screen leaves composition and comes back.
    val cameraCentered = remember { mutableStateOf(false) }
    val roadPanelOpen = remember { mutableStateOf(false) }
    val wheelOpen = remember { mutableStateOf(false) }
    val capturing = remember { mutableStateOf(false) }
    // Hauteur mesurée du panneau du bas. Sert à décaler le centre de la caméra quand le
    // panneau s'ouvre ou se ferme.
    val panelHeightPx = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    MapLifecycle(mapView)

    // Attacher la carte, puis tout libérer quand l'écran sort de la composition.
    DisposableEffect(mapView) {
        // The callback can run after this effect has returned, so the controller is published
        // through state instead of being returned.
        mapViewEffect(mapView, density, state, controllerState, this)
    }

    // Collected with the lifecycle, so fix updates stop reaching the UI while the screen is in the
    // background.
    val fix = state.location.fix.collectAsStateWithLifecycle()
    // Relancé à chaque retour au premier plan.
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        // repeatOnLifecycle runs the block again each time the owner reaches RESUMED, so
        // permissions are checked again after the user comes back, for example from settings, and
        // the periodic sync runs only while the screen is resumed.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            state.refreshPermission()
            SyncLoop(state)()
        }
    }
    // Closing the paint panel also closes the colour wheel, so the wheel does not come back open
    // the next time the panel opens.
    LaunchedEffect(state.paintOpen) { if (!state.paintOpen) wheelOpen.value = false }
    // Le retour système n'est intercepté que si le panneau est ouvert et la roue de couleurs fermée.
    BackHandler(enabled = state.paintOpen && !wheelOpen.value) { closePaint(state) }

    // Appliquer l'état de l'interface à la couche et à la position de la carte à chaque changement.
    val controller = controllerState.value
    // Each setting has its own effect, so changing one setting does not resend the others to the
    // controller.
    LaunchedEffect(controller, state.dots) { controller?.setDots(state.dots) }
    LaunchedEffect(controller, state.labelsVisible) { controller?.setLabelsVisible(state.labelsVisible) }
    LaunchedEffect(controller, state.roadOpacity) { controller?.setRoadOpacity(state.roadOpacity) }
    // Le marqueur de position est masqué en mode capture.
    LaunchedEffect(controller, state.markerVisible, state.captureOpen) {
        // For example, with markerVisible true and captureOpen true, the controller receives
        // false; the marker returns when capture closes.
        controller?.setMarkerVisible(state.markerVisible && !state.captureOpen)
    }
    // Une caméra de test posée recentre la carte dessus.
    LaunchedEffect(controller, state.debugCamera) {
        val target = state.debugCamera
        // A null test camera leaves the camera where it is; clearing it does not move the map
        // back.
        if (target != null) controller?.jumpTo(target.lat, target.lon, target.zoom)
    }

    val location = fix.value
    // Keyed on the whole fix, so every new fix updates the location dot.
    LaunchedEffect(controller, location) {
        val c = controller ?: return@LaunchedEffect
        val here = location ?: return@LaunchedEffect
        c.setMyLocation(here.latitude, here.longitude)
        // Centrage initial sur la position, une seule fois.
        if (!cameraCentered.value) {
            // The first centering jumps without animation; later recentering goes through the
            // recenter button.
            c.centerOn(here.latitude, here.longitude, animated = false)
            cameraCentered.value = true
        }
    }

    // Quand le panneau du bas ou la roue de couleurs s'ouvre ou se ferme, déplacer le
    // centre de la caméra pour garder la position au milieu de la zone visible au-dessus du panneau.
    LaunchedEffect(controller, state.paintOpen, wheelOpen.value) {
        // Attendre que le panneau ait atteint sa hauteur finale avant d'appliquer le décalage.
        delay(230)
        // The pending delay is cancelled when the keys change, so quick toggles only apply the
        // last state. For example, with a measured height of 600 px, an open panel gives an inset
        // of 600, and a closed panel gives 0 whatever height was stored.
        controller?.setBottomInset(if (state.paintOpen) panelHeightPx.intValue else 0)
    }

    // Point d'aperçu à la position, mis à jour à chaque pas et quand la couleur ou la taille change.
    val paintHere = location.takeIf { state.paintOpen && !wheelOpen.value && !state.captureOpen }
    // Keyed on latitude and longitude rather than the fix object, so a new fix at the same
    // coordinates does not redraw the preview. The preview is cleared whenever the panel is
    // closed, the wheel is open, or capture is active.
    LaunchedEffect(controller, paintHere?.latitude, paintHere?.longitude, state.color, state.size) {
        val c = controller ?: return@LaunchedEffect
        paintHere?.let { c.setPreview(it.latitude, it.longitude, state.size, state.color) }
            ?: c.clearPreview()
    }

    Box(Modifier.fillMaxSize()) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())

        if (state.captureOpen) {
            // Mode capture : pas de menu ni de panneau, un cadre garde la prise de vue.
            CaptureOverlay(
                saving = capturing.value,
                onCancel = { dismissCapture(state, capturing) },
                onSave = { rect -> captureFrame(controllerState, capturing, scope, state, context, density, rect) },
            )
        } else {
            // safeDrawingPadding keeps the buttons clear of the system bars and display cutouts.
            Box(Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp)) {
                Column(
                    modifier = Modifier.align(Alignment.TopEnd),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    RoundControl(
                        description = if (state.labelsVisible) "Masquer les noms" else "Afficher les noms",
                        onClick = state::toggleLabels,
                        content = { Icon(Icons.Filled.Label, null, tint = Ink) },
                    )
                    // Opacité des voies : le curseur s'affiche à gauche du bouton quand il est ouvert.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The slider is composed before the button in the Row, so it appears to
                        // the button's left.
                        if (roadPanelOpen.value) {
                            RoadOpacityPanel(value = state.roadOpacity, onChange = state::chooseRoadOpacity)
                        }
                        RoundControl(
                            description = "Opacité des voies",
                            onClick = { roadPanelOpen.value = !roadPanelOpen.value },
                            content = { Icon(Icons.Filled.Contrast, null, tint = Ink) },
                        )
                    }
                    // Enregistrement d'une image de la vue de la carte.
                    RoundControl(
                        description = "Enregistrer une image de la carte",
                        onClick = {
                            roadPanelOpen.value = false
                            openCapture(state, roadPanelOpen)
                        },
                        content = {
                            Icon(
                                Icons.Filled.CameraAlt,
                                null,
                                tint = Ink,
                                modifier = Modifier.padding(4.dp),
                            )
                        },
                    )
                    RoundControl(
                        description = if (state.markerVisible) "Masquer ma position" else "Afficher ma position",
                        onClick = state::toggleMarker,
                        content = { Icon(Icons.Filled.GpsFixed, null, tint = Ink) },
                    )
                    // Disabled until a first fix exists. The click reads the latest fix at tap
                    // time and recentres with an animation.
                    RoundControl(
                        description = "Me recentrer",
                        enabled = fix.value != null,
                        onClick = { centerOnLocation(fix, controllerState) },
                        content = { Icon(Icons.Filled.GpsFixed, null, tint = Ink) },
                    )
                }
            }

            // Panneau du bas, affiché hors du mode capture.
            BottomArea(
                state = state,
                location = fix.value,
                wheelOpen = wheelOpen.value,
                onWheelOpenChange = { wheelOpen.value = it },
                onRequestPermission = onRequestPermission,
                onOpenSettings = onOpenSettings,
                onPanelHeight = { panelHeightPx.intValue = it },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/*
 * Ties a MapLibre MapView to a MapController and to the AppState flags that drive the map screen's
 * panels and control buttons. The controller sits in a MutableState that is null until getMapAsync
 * calls back and is set back to null when the effect is disposed, so every action reads it through
 * controllerOf and has to handle null. A capturing flag keeps snapshots from overlapping: it is
 * set before the snapshot starts and cleared only after the save finishes in a coroutine.
 * MapLifecycle forwards host lifecycle events to the MapView.
 */
/**
 * Once the map is ready, loads its style, wires the tap and idle callbacks and publishes the
 * controller. Taps close the paint bar.
 */
fun mapViewEffect(mapView: MapView, density: Float, appState: AppState, controller: MutableState<MapController?>, scope: DisposableEffectScope): DisposableEffectResult {
// Everything inside this callback runs later, once the map is ready, so the controller stays null
// until then.
mapView.getMapAsync({ map: MapLibreMap ->
	val c = MapController(map, density)
	// Taps and idle callbacks are wired before the style finishes loading, so the controller gets
	// events before onStyleLoaded has run.
	map.setStyle("https://tiles.openfreemap.org/styles/positron", { style: Style ->
		c.onStyleLoaded(style)
	})
	c.setOnTap({ appState.paintOpen = false })
	c.setOnViewIdle(appState::viewChanged)
	// Publishing the controller last means any reader that sees a non-null value gets one that
	// already has its callbacks set.
	setController(controller, c)
})
// The disposer is returned at once, before the map may be ready.
return scope.mapViewDisposer(controller)
}

private fun controllerOf(controller: MutableState<MapController?>): MapController? = controller.value

private fun setController(controller: MutableState<MapController?>, value: MapController?) {
	controller.value = value
}

private fun DisposableEffectScope.mapViewDisposer(controller: MutableState<MapController?>): DisposableEffectResult {
	// Clears the controller so actions stop reaching a map that has been torn down.
	return onDispose { controller.value = null }
}

private fun closePaint(appState: AppState) {
	appState.paintOpen = false
}

/** Closes the capture panel unless a capture is still running. */
private fun dismissCapture(appState: AppState, capturing: MutableState<Boolean>) {
	// While a capture is in flight the panel stays open, so the save finishes with its panel still
	// showing.
	if (!isCapturing(capturing)) {
		appState.captureOpen = false
	}
}

/** Snapshots the map and saves the chosen frame; ignored while another capture runs. */
private fun captureFrame(controller: MutableState<MapController?>, capturing: MutableState<Boolean>, scope: CoroutineScope, appState: AppState, context: Context, density: Float, frame: Rect) {
	val c = controllerOf(controller)
	// A second tap during a capture, or a tap before the map is ready, does nothing.
	if (c != null && !isCapturing(capturing)) {
		// Set before the snapshot starts, so a tap that arrives before the bitmap comes back is
		// ignored.
		setCapturing(capturing, true)
		c.snapshot({ bitmap: Bitmap ->
			scope.launch {
				SaveCaptureBlock(appState, context, bitmap, frame, density, capturing)()
				// Cleared only after the save returns; if it throws, this line is skipped and the
				// flag stays true.
				setCapturing(capturing, false)
			}
		})
	}
}

@Composable
private fun LabelsControlContent(appState: AppState) {
	// The second argument is true when labels are hidden.
	ControlLabel("Aa", !appState.labelsVisible)
}

private fun toggleMenu(menuOpen: MutableState<Boolean>) {
	setMenuOpen(menuOpen, !isMenuOpen(menuOpen))
}

@Composable
private fun RoadsControlContent(appState: AppState) {
	// This is an exact float check, so only an opacity of exactly 0.0 gives true, and 0.01 gives
	// false.
	ControlLabel("\u256c", appState.roadOpacity == 0.0F)
}

private fun openCapture(appState: AppState, menuOpen: MutableState<Boolean>) {
	// Opening capture also closes the menu and the paint bar, so only one panel is shown at a
	// time.
	setMenuOpen(menuOpen, false)
	appState.paintOpen = false
	appState.captureOpen = true
}

@Composable
private fun MarkerControlContent(appState: AppState) {
	MarkerIcon(appState.markerVisible)
}

/** Centers the map on the last known location, if there is one. */
private fun centerOnLocation(location: State<Location?>, controller: MutableState<MapController?>) {
	val current = readLocation(location)
	if (current != null) {
		// The third argument is passed as true to centerOn; nothing happens when there is no
		// location yet or the controller is still null.
		controllerOf(controller)?.centerOn(current.latitude, current.longitude, true)
	}
}

@Composable
private fun LocateControlContent(location: State<Location?>) {
	// The control shows as disabled until a location is known, which matches centerOnLocation's
	// null check.
	ControlLabel("\u25ce", dimmed = readLocation(location) == null)
}

private fun onSliderChange(sliderOn: MutableState<Boolean>, value: Boolean) {
	setSliderOn(sliderOn, value)
}

private fun onIndexChange(index: MutableIntState, value: Int) {
	writeIndex(index, value)
}

/** Binds the map's lifecycle to the host. */
@Composable
private fun MapLifecycle(mapView: MapView) {
val lifecycle = LocalLifecycleOwner.current.lifecycle
// With lifecycle and mapView as keys, the observer is removed and added again when either one
// changes.
DisposableEffect(lifecycle, mapView, {
	val observer = LifecycleEventObserver({ _: LifecycleOwner, event: Lifecycle.Event ->
		when (event) {
			Lifecycle.Event.ON_CREATE -> {
				// Passing null gives the map no saved instance state.
				mapView.onCreate(null)
			}
			Lifecycle.Event.ON_START -> {
				mapView.onStart()
			}
			Lifecycle.Event.ON_RESUME -> {
				mapView.onResume()
			}
			Lifecycle.Event.ON_PAUSE -> {
				mapView.onPause()
			}
			Lifecycle.Event.ON_STOP -> {
				mapView.onStop()
			}
			Lifecycle.Event.ON_DESTROY -> {
				mapView.onDestroy()
			}
			else -> {
			}
		}
	})
	lifecycle.addObserver(observer)
	// Returned as the effect result, so the observer is removed when the composable leaves the
	// composition.
	mapLifecycleDisposer(lifecycle, observer)
})
}

private fun DisposableEffectScope.mapLifecycleDisposer(lifecycle: Lifecycle, observer: LifecycleEventObserver): DisposableEffectResult {
	return onDispose { lifecycle.removeObserver(observer) }
}

@Composable
private fun RoundControl(description: String, onClick: () -> Unit, enabled: Boolean = true, content: @Composable () -> Unit) {
// The control is a 48 dp circle with a shadow of 4 dp.
Surface(onClick = onClick, modifier = Modifier.size(48.dp), enabled = enabled, shape = CircleShape, color = Paper, shadowElevation = 4.dp) {
	roundControlContent(description, content)
}
}

private fun readIndex(index: MutableIntState): Int = index.intValue

private fun writeIndex(index: MutableIntState, value: Int) {
	index.intValue = value
}

private fun readLocation(location: State<Location?>): Location? = location.value

/** The control's content, centred, read out by [description] alone. */
@Composable
private fun roundControlContent(description: String, content: @Composable () -> Unit) {
	Box(modifier = Modifier.clearAndSetDescription(description), contentAlignment = Alignment.Center) {
		content()
	}
}

/**
 * These accessors read and write the flag in its MutableState, so any composable reading it
 * recomposes when it changes.
 */
private inline fun isLayersOn(layersOn: MutableState<Boolean>): Boolean = layersOn.value

private inline fun setLayersOn(layersOn: MutableState<Boolean>, value: Boolean) {
	layersOn.value = value
}

private inline fun isMenuOpen(menuOpen: MutableState<Boolean>): Boolean = menuOpen.value

private inline fun setMenuOpen(menuOpen: MutableState<Boolean>, value: Boolean) {
	menuOpen.value = value
}

private inline fun isSliderOn(sliderOn: MutableState<Boolean>): Boolean = sliderOn.value

private inline fun setSliderOn(sliderOn: MutableState<Boolean>, value: Boolean) {
	sliderOn.value = value
}

private inline fun isCapturing(capturing: MutableState<Boolean>): Boolean = capturing.value

private inline fun setCapturing(capturing: MutableState<Boolean>, value: Boolean) {
	capturing.value = value
}

/*
 * Builds the private pieces of a map's floating controls. Each piece is a rounded, shadowed
 * surface in Paper with content drawn in Ink. RoundControl wraps any content in a clickable
 * surface. ControlLabel and MarkerIcon draw that content, fading to 40% ink when a label is struck
 * or dimmed or the marker is hidden. RoadOpacityPanel keeps no state of its own: it shows the
 * given value as a whole percentage and reports every slider change through onChange, so the
 * caller must store the new value and pass it back.
 */
@Composable
private fun RoundControl(
    modifier: Modifier = Modifier,
    contentDescription: String,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Passing onClick to Surface makes the whole rounded area one tap target. With an Unspecified
    // content colour, children inherit no colour, so ControlLabel and MarkerIcon set Ink
    // themselves.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        color = Paper,
        contentColor = Color.Unspecified,
        shadowElevation = 4.dp,
    ) {
        Box(
            modifier = Modifier.clearAndSetDescription(contentDescription),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}

@Composable
private fun ControlLabel(
    label: String,
    struck: Boolean = false,
    dimmed: Boolean = false,
) {
    Text(
        text = label,
        color = if (struck || dimmed) Ink.copy(alpha = 0.4f) else Ink,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        textDecoration = if (struck) TextDecoration.LineThrough else null,
    )
}

@Composable
private fun MarkerIcon(visible: Boolean) {
    Canvas(modifier = Modifier.size(24.dp)) {
        val markerColor = if (visible) Ink else Ink.copy(alpha = 0.4f)
        // The centre of the 24dp canvas is (12dp, 12dp). Both circles share it, so the 2.5dp dot
        // sits inside the 7dp ring.
        drawCircle(
            color = markerColor,
            radius = 7.dp.toPx(),
            center = center,
            style = Stroke(width = 2.dp.toPx()),
        )
        drawCircle(color = markerColor, radius = 2.5.dp.toPx(), center = center)
        // A hidden marker is crossed out diagonally.
        if (!visible) {
            // The line runs from (3dp, 3dp) to (21dp, 21dp), top-left to bottom-right. The 3dp
            // inset keeps the round 1dp caps inside the canvas.
            drawLine(
                color = markerColor,
                start = Offset(3.dp.toPx(), 3.dp.toPx()),
                end = Offset(size.width - 3.dp.toPx(), size.height - 3.dp.toPx()),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}

@Composable
private fun RoadOpacityPanel(
    value: Float,
    onChange: (Float) -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = Paper,
        shadowElevation = 4.dp,
    ) {
        Row(
            modifier = Modifier
                .height(48.dp)
                .padding(start = 16.dp, end = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Voies",
                color = Ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(8.dp))
            // The Slider uses its default 0 to 1 range. The thumb moves only when the caller feeds
            // the changed value back in.
            Slider(
                value = value,
                onValueChange = onChange,
                modifier = Modifier
                    .width(170.dp)
                    .semantics { contentDescription = "Voies" },
                colors = SliderDefaults.colors(
                    thumbColor = Ink,
                    activeTrackColor = Ink,
                    inactiveTrackColor = Ink.copy(alpha = 0.2f),
                ),
            )
            // The fraction becomes a rounded percent, so 0.456 becomes 45.6 and then 46, shown as
            // "46 %". The fixed 44dp end-aligned width stops the slider from shifting as the
            // number of digits changes.
            Text(
                text = "${(value * 100f).roundToInt()} %",
                modifier = Modifier.width(44.dp),
                color = Ink,
                fontSize = 13.sp,
                textAlign = TextAlign.End,
            )
        }
    }
}

/*
 * Draws the map screen's bottom area: a status line or a permission card, chosen from the
 * permission state, above a rounded panel that holds the panel content. A clock that ticks every
 * 250 ms is handed to the panel content as a State, together with the fix age. The panel's fill
 * and shadow animate from state.paintOpen, and its measured height goes back to the caller through
 * onPanelHeight.
 */
// Bottom panel: location status line or permission request, then the sliding panel.
@Composable
private fun BottomArea(
    state: AppState,
    location: Location?,
    wheelOpen: Boolean,
    onWheelOpenChange: (Boolean) -> Unit,
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
    onPanelHeight: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Horloge d'affichage (~4 Hz) pour l'âge du fix.
    val now = produceState(initialValue = System.currentTimeMillis()) {
        // The loop runs only while BottomArea stays in composition, because produceState cancels
        // its coroutine when the composable leaves.
        while (true) { value = System.currentTimeMillis(); delay(250) }
    }
    // The age comes from comparing the fix with elapsedRealtimeNanos, and it is null when there is
    // no fix yet.
    val ageMs = location?.let { LocationSource.ageMs(it, SystemClock.elapsedRealtimeNanos()) }

    val paintOpen = state.paintOpen
    // Le panneau fond dans le papier de la carte au lieu d'ajouter son propre
    // voile translucide : ombre portée seule. Teinte animée à l'ouverture.
    val panelColor by animateColorAsState(
        if (paintOpen) Paper else Paper.copy(alpha = 0f), tween(200), label = "panneau",
    )
    val panelShadow by animateDpAsState(if (paintOpen) 8.dp else 0.dp, tween(200), label = "ombre")

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        // Ligne d'état, ou demande de permission.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 8.dp),
        ) {
            // Both APPROXIMATE and DENIED show a card with the same two callbacks, and only the
            // wording differs. Only PRECISE shows a status line.
            when (state.permission) {
                LocationPermission.PRECISE ->
                    // Palette ouverte : la ligne d'état ne s'affiche que pour un avis.
                    if (state.notice != null || !paintOpen) {
                        StatusLine(
                            when {
                                state.notice != null -> state.notice ?: ""
                                location == null -> "Recherche de votre position…"
                                else -> {
                                    // Accuracy is truncated to whole meters and floored at 1, so
                                    // 0.4 m reads ±1 m. The age uses integer division, so 2500 ms
                                    // reads 2 s, and a null age reads 0 s.
                                    val acc = location.accuracy.toInt().coerceAtLeast(1)
                                    "Position à ±$acc m · il y a ${(ageMs ?: 0L) / 1000} s"
                                }
                            },
                        )
                    }
                LocationPermission.APPROXIMATE ->
                    PermissionCard(
                        "WorldDot pose une dot à l'endroit exact où vous êtes. " +
                            "Il lui faut la position exacte, pas la position approximative.",
                        onRequestPermission,
                        onOpenSettings,
                    )
                LocationPermission.DENIED ->
                    PermissionCard(
                        "WorldDot a besoin de votre position pour poser une dot là où " +
                            "vous êtes. Sans elle, vous pouvez seulement regarder la carte.",
                        onRequestPermission,
                        onOpenSettings,
                    )
            }
        }

        // onSizeChanged reports the panel height in pixels every time it changes, not only once.
        Surface(
            modifier = Modifier.onSizeChanged { onPanelHeight(it.height) },
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            color = panelColor,
            tonalElevation = 0.dp,
            shadowElevation = panelShadow,
        ) { BottomPanelContent(paintOpen, wheelOpen, state, location, ageMs, onWheelOpenChange, now) }
    }
}

/*
 * Lays out the map screen's bottom area as a full-width column inset from the navigation bar, with
 * an animated panel on top and the place bar beneath it. Which panel shows depends on both
 * paintOpen and wheelOpen. Choices made in either panel go back through AppState or
 * onWheelOpenChange.
 */
// Bottom area column: an animated panel that switches between the colour wheel and the
// paint sheet, followed by the place bar unless the colour wheel is showing.
@Composable
private fun BottomPanelContent(
    paintOpen: Boolean,
    wheelOpen: Boolean,
    state: AppState,
    location: Location?,
    fixAgeMs: Long?,
    onWheelOpenChange: (Boolean) -> Unit,
    now: State<Long>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp)
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Expands and shrinks over 200 ms. When paintOpen is false, neither panel shows, whatever
        // wheelOpen holds.
        AnimatedVisibility(
            visible = paintOpen,
            enter = expandVertically(tween(200)),
            exit = shrinkVertically(tween(200)),
        ) {
            if (wheelOpen) {
                // Choosing a colour stores it in state and then closes the wheel. Keeping it adds
                // it to the custom slots first.
                ColorWheelPanel(
                    initial = state.color,
                    onCancel = { onWheelOpenChange(false) },
                    onUse = { hex ->
                        state.chooseColor(hex)
                        onWheelOpenChange(false)
                    },
                    onKeep = state::keepCustomColor,
                )
            } else {
                // Reads now.value here, so each clock tick recomposes the sheet with the new time.
                // Its close clears paint mode in state rather than calling onWheelOpenChange.
                PaintSheetContent(
                    state = state,
                    nowMs = now.value,
                    onOpenWheel = { onWheelOpenChange(true) },
                    onClose = { state.paintOpen = false },
                )
            }
        }
        // The place bar is hidden only when both flags are true. For example, paintOpen true with
        // wheelOpen false still shows it below the paint sheet.
        if (
            !(paintOpen && wheelOpen)
        ) {
            PlaceBar(
                state = state,
                fix = location,
                fixAgeMs = fixAgeMs,
                nowMs = now.value,
                flat = paintOpen,
            )
        }
    }
}

/*
 * Draws the bottom action row of the map: a rounded chip showing the chosen dot colour and size
 * that toggles the paint panel, and a wide button that places a dot. The button is enabled only
 * when precise permission, network, no send in progress, a finished cooldown for the selected size
 * and a fresh fix all hold together. One status label explains the first condition that fails. The
 * flat flag swaps shadows for thin borders on both controls and switches the chip's spoken
 * description.
 */
@Composable
private fun PlaceBar(
    state: AppState,
    fix: Location?,
    fixAgeMs: Long?,
    nowMs: Long,
    flat: Boolean,
) {
    // Cooldown left for the currently selected size at nowMs; only exactly zero allows placing,
    // and a positive value is formatted into the label.
    val remaining = state.remainingMs(state.size, nowMs)
    // Only a fix at most five seconds old is fresh enough to place a dot.
    val fresh = fixAgeMs != null && fixAgeMs <= 5000L
    val paletteLabel = "Ouvrir le panneau de peinture"
    val paletteCloseLabel = "Fermer le panneau de peinture"
    // The chip takes its natural width, and the button's weight(1f) fills whatever width remains
    // in the 60 dp row.
    Row(
        modifier =
            Modifier.fillMaxWidth().height(60.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping only flips state.paintOpen; the panel itself is shown elsewhere from that flag.
        Surface(
            onClick = { state.paintOpen = !state.paintOpen },
            modifier =
                Modifier
                    .height(60.dp)
                    .semantics {
                        // When flat is true the chip announces the close action, otherwise the
                        // open action.
                        contentDescription = if (flat) paletteCloseLabel else paletteLabel
                    },
            shape = RoundedCornerShape(30.dp),
            color = Paper,
            shadowElevation = if (flat) 0.dp else 4.dp,
            border = if (flat) BorderStroke(1.dp, Ink.copy(alpha = 0.3f)) else null,
        ) {
            Row(
                modifier = Modifier.padding(start = 10.dp, end = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 40 dp circle filled via dotColor with a faint ring, so pale colours still show
                // against the Paper chip.
                Box(
                    modifier =
                        Modifier.size(40.dp)
                            .clip(CircleShape)
                            .background(dotColor(state.color))
                            .border(1.dp, Ink.copy(alpha = 0.25f), CircleShape),
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    state.size.label,
                    color = Ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // All five checks must pass; a null fixAgeMs makes fresh false, so the button stays
        // disabled before any fix arrives.
        val canPlace =
            state.permission == LocationPermission.PRECISE &&
                state.online &&
                !state.sending &&
                remaining == 0L &&
                fresh
        // Branches are checked in the same order as canPlace, so the label names the first
        // blocking reason. For example, with remaining at 0 and a fix 7000 ms old, it shows the
        // waiting-for-position text.
        val label =
            when {
                state.permission != LocationPermission.PRECISE -> "Position requise"
                !state.online -> "Pas de réseau"
                state.sending -> "Envoi…"
                remaining > 0 -> "Attendre ${Cooldown.format(remaining)}"
                !fresh -> "Position en attente"
                else -> "Poser une dot"
            }
        // Passes fix as it stands; the enabled state is what holds the placing rules.
        Button(
            onClick = { state.place(fix) },
            enabled = canPlace,
            modifier = Modifier.weight(1f).height(60.dp),
            shape = RoundedCornerShape(30.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = Ink,
                    contentColor = Paper,
                    disabledContainerColor = Paper,
                    disabledContentColor = Ink.copy(alpha = 0.6f),
                ),
            elevation =
                ButtonDefaults.buttonElevation(
                    defaultElevation = if (flat) 0.dp else 4.dp,
                    disabledElevation = if (flat) 0.dp else 4.dp,
                ),
            border = if (flat && !canPlace) BorderStroke(1.dp, Ink.copy(alpha = 0.3f)) else null,
        ) {
            // Shows the status label computed above, so the button text always explains why it is
            // enabled or disabled.
            Text(label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/*
 * Private composables that draw overlay UI over the map: a centred status pill and a card with a
 * message and two actions. Both share the Ink and Paper colours. Neither holds state, so the
 * caller supplies the text and decides what the card's two callbacks do.
 */
/** Small status line on a translucent rounded background, centred horizontally. */
@Composable
private fun StatusLine(
    text: String,
) {
    // The full-width Box only centres the Text, which sizes to its content, so the pill stays as
    // narrow as its text.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Modifier order matters: clip comes before background so the fill is rounded, and padding
        // comes after background so the padding area is filled too.
        Text(
            text = text,
            color = Ink,
            fontSize = 12.sp,
            modifier =
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Paper.copy(alpha = 0.9f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}

/**
 * Shows a message card whose buttons do nothing but invoke the matching callback.
 */
@Composable
private fun PermissionCard(
    text: String,
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // shadowElevation lifts the card visually above the map content beneath it.
    Surface(shape = RoundedCornerShape(20.dp), color = Paper, shadowElevation = 4.dp) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = text, color = Ink, fontSize = 14.sp, textAlign = TextAlign.Start)
            // Arrangement.End packs both buttons against the right edge, and declaration order
            // places Allow rightmost.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onOpenSettings) { Text("Open settings") }
                TextButton(onClick = onRequestPermission) { Text("Allow") }
            }
        }
    }
}

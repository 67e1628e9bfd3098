/*
 * Shows a MapLibre map in Compose, with map controls and a bottom panel layered on top that read
 * and change AppState. A MapController is created once the map is ready and published through
 * controllerState. Keyed LaunchedEffects then push AppState fields and the location fix into it;
 * each effect reruns when the controller or its own inputs change, and does nothing while the
 * controller is null. MapLifecycle forwards the host lifecycle to the MapView. A trail recorder
 * and the controller start when the screen enters composition and are torn down when it leaves.
 * Capture mode replaces the controls with a framing overlay that renders through
 * capturePrintRender.
 */
package net.mellenor.worlddot.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Label
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.maplibre.android.maps.MapView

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
        // Reads the fix flow and passes trails to state.acceptTrail, converting each one with
        // toFloatArray. It starts before the map is ready, so recording does not wait for the
        // controller.
        val recorder = TrailRecorder(state.location.fix, state::acceptTrail) { it.toFloatArray() }
        recorder.start()
        // The callback can run after this effect has returned, so the controller is published
        // through state instead of being returned.
        mapView.getMapAsync { map ->
            val controller = MapController(map, mapView, density, state.size, state.color, ::dotColor)
            controller.attach()
            controllerState.value = controller
            // A saved position overrides the default view, but the first location fix can still
            // move the camera through the centering effect below.
            state.initialPosition?.let { (lat, lon, zoom) -> controller.jumpTo(lat, lon, zoom) }
        }
        onDispose {
            recorder.stop()
            val controller = controllerState.value ?: return@onDispose
            controllerState.value = null
            // The controller is detached before the map view is paused and destroyed, so it
            // unwinds while the map is still alive.
            controller.detach()
            mapView.onPause()
            mapView.onDestroy()
        }
    }

    // Collected with the lifecycle, so fix updates stop reaching the UI while the screen is in the
    // background.
    val fix = state.location.fix.collectAsStateWithLifecycle()
    // Relancé à chaque retour au premier plan.
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        // repeatOnLifecycle runs the block again each time the owner reaches RESUMED, so
        // permissions are checked again after the user comes back, for example from settings.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            state.refreshPermissions()
        }
    }
    // Closing the paint panel also closes the lane list, so the list does not come back open the
    // next time the panel opens.
    LaunchedEffect(state.paintOpen) { if (!state.paintOpen) wheelOpen.value = false }
    // Le retour système n'est intercepté que si le panneau est ouvert et la liste de voies fermée.
    BackHandler(enabled = state.paintOpen && !wheelOpen.value) { state.togglePaint() }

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
            c.centerOn(here.latitude, here.longitude, animate = false)
            cameraCentered.value = true
        }
    }

    // Quand le panneau du bas s'ouvre, se ferme ou que la liste de voies change, déplacer le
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
    // closed, the list is open, or capture is active.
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
                working = capturing.value,
                onClose = { if (!capturing.value) state.closeCapture() },
                onCaptured = { rect ->
                    capturing.value = true
                    scope.launch {
                        // Points and dots are read when the capture is taken. dotDp scales a dot
                        // factor by the size setting and the screen density; for example, factor 1
                        // with size 6 at density 2.5 gives 15.
                        capturePrintRender(
                            context = context,
                            map = controllerState.value?.mapRef,
                            frame = rect,
                            density = density,
                            points = state.storedMap(),
                            dots = state.dots,
                            dotDp = { it * state.size.dp * density },
                            markerOn = state.myOnMap && state.markerVisible,
                            color = state.color,
                        )
                        // La capture faite, on quitte le mode capture.
                        state.closeCapture()
                        // capturing stays true for the whole render, so onClose above ignores taps
                        // and the overlay shows that work is in progress until the render returns.
                        capturing.value = false
                    }
                },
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
                            RoadOpacityPanel(opacity = state.roadOpacity, onChange = state::chooseRoadOpacity)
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
                            state.openCapture()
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
                    // time and uses centerOn's default animation setting.
                    RoundControl(
                        description = "Me recentrer",
                        enabled = fix.value != null,
                        onClick = {
                            fix.value?.let { here ->
                                controllerState.value?.centerOn(here.latitude, here.longitude)
                            }
                        },
                        content = { Icon(Icons.Filled.GpsFixed, null, tint = Ink) },
                    )
                }
            }

            // Panneau du bas, affiché hors du mode capture.
            BottomArea(
                state = state,
                location = fix.value,
                listOpen = wheelOpen.value,
                onListOpenChange = { wheelOpen.value = it },
                onRequestPermission = onRequestPermission,
                onOpenSettings = onOpenSettings,
                onPanelHeight = { panelHeightPx.intValue = it },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/** Relaie le cycle de vie de l'écran à la vue de carte. */
@Composable
private fun MapLifecycle(mapView: MapView) {
    // Only start, resume, pause and stop are forwarded to the map view; the other events fall
    // through to the else branch.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Runs when the owner or the view changes or the screen leaves composition, so the map
            // view is destroyed together with its observer.
            mapView.onDestroy()
        }
    }
}

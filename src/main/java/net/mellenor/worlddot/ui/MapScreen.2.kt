/*
 * Ties a MapLibre MapView to a MapController and to the AppState flags that drive the map screen's
 * panels and control buttons. The controller sits in a MutableState that is null until getMapAsync
 * calls back and is set back to null when the effect is disposed, so every action reads it through
 * controllerOf and has to handle null. A capturing flag keeps snapshots from overlapping: it is
 * set before the snapshot starts and cleared only after the save finishes in a coroutine.
 * MapLifecycle forwards host lifecycle events to the MapView.
 */
package net.mellenor.worlddot.ui

import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/**
 * Background colour for the round control buttons in RoundControl.
 */
private val Paper = Color(0xFFFDFCF9)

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
	c.setOnViewIdle(appState::onViewIdle)
	// Publishing the controller last means any reader that sees a non-null value gets one that
	// already has its callbacks set.
	setController(controller, c)
})
// The disposer is returned at once, before the map may be ready.
return scope.mapViewDisposer(controller)
}

private fun controllerOf(controller: MutableState<MapController?>): MapController? = controller.value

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
				appState.saveCapture(context, bitmap, frame, density)
				// Cleared only after saveCapture returns; if saveCapture throws, this line is
				// skipped and the flag stays true.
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
	ControlLabel("\u25ce", disabled = readLocation(location) == null)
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

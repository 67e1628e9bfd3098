/*
 * Clears the shared map controller slot on disposal, so later readers get null rather than a stale
 * controller.
 */
package net.mellenor.worlddot.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Detache la reference au controleur de la carte quand le composable disparait. */
private class ControllerDisposable(
  private val controller: MutableState<MapController?>,
) : DisposableEffectResult {
  override fun dispose() {
    controller.value = null
  }
}

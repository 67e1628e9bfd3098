/*
 * Undoes a lifecycle observer registration when a Compose DisposableEffect leaves composition.
 */
package net.mellenor.worlddot.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class LifecycleDisposable(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    // Without this, the observer stays registered after the effect ends.
    lifecycle.removeObserver(observer)
  }
}

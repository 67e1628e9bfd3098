/*
 * Wraps viewChanged of one AppState as a (Zone) -> Unit function that forwards every Zone to that
 * state.
 */
package net.mellenor.worlddot.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import net.mellenor.worlddot.core.Zone

private class ViewChangedRef(appState: AppState) : FunctionReferenceImpl(
  1,
  appState,
  AppState::class.java,
  "viewChanged",
  "viewChanged(Lnet/mellenor/worlddot/core/Zone;)V",
  0,
), Function1<Zone, Unit> {
  override fun invoke(p1: Zone) {
    (this.receiver as AppState).viewChanged(p1)
  }
}

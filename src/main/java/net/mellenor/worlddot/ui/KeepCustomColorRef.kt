/*
 * Wraps keepCustomColor of one AppState as an (Int) -> Boolean function that callers can pass
 * around.
 */
package net.mellenor.worlddot.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class KeepCustomColorRef(appState: AppState) : FunctionReferenceImpl(
  1,
  appState,
  AppState::class.java,
  "keepCustomColor",
  "keepCustomColor(I)Z",
  0,
), Function1<Int, Boolean> {
  override fun invoke(p1: Int): Boolean = (this.receiver as AppState).keepCustomColor(p1)
}

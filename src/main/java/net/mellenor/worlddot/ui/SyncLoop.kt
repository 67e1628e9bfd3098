/*
 * Calls sync at once, waits 15 seconds and repeats until the coroutine is cancelled.
 */
package net.mellenor.worlddot.ui

import kotlinx.coroutines.delay

/** Synchronisation periodique (toutes les 15 s). */
internal class SyncLoop(private val state: AppState) : suspend () -> Unit {
  override suspend operator fun invoke() {
    while (true) {
      state.sync()
      delay(15_000L)
    }
  }
}

/*
 * Turns a stored cooldown end into the time left, and the time left into the short text shown on
 * the size cards and the place button.
 */
package net.mellenor.worlddot.core

import java.util.Locale

object Cooldown {
    /**
     * Time left before [endMs], never below 0 and never above the size's own cooldown. The cap
     * keeps a device clock moved back from producing a wait longer than any the server gives.
     */
    fun remainingMs(endMs: Long, nowMs: Long, size: BrushSize): Long =
        (endMs - nowMs).coerceIn(0L, size.cooldownMs)

    /**
     * "m:ss", or "h:mm:ss" from one hour up. Seconds are rounded up, so 1 ms shows "0:01" and
     * only 0 shows "0:00".
     */
    fun format(ms: Long): String {
        val total = (ms.coerceAtLeast(0L) + 999L) / 1000L
        val hours = total / 3600
        val minutes = total % 3600 / 60
        val seconds = total % 60
        return if (hours > 0) {
            String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.ROOT, "%d:%02d", minutes, seconds)
        }
    }
}

/*
 * The three brush sizes. Each has its diameter on the ground, the label shown on its card and the
 * wait that follows a dot of that size. The diameter doubles as the stored and transmitted form of
 * a size, so fromDiameter reads it back.
 */
package net.mellenor.worlddot.core

enum class BrushSize(val diameterMeters: Int, val label: String, val cooldownMs: Long) {
    SMALL(20, "20 m", 60_000L),
    MEDIUM(50, "50 m", 5 * 60_000L),
    LARGE(100, "100 m", 15 * 60_000L);

    companion object {
        /** The size with this diameter, or null for a diameter no size has. */
        fun fromDiameter(meters: Int): BrushSize? = entries.firstOrNull { it.diameterMeters == meters }
    }
}

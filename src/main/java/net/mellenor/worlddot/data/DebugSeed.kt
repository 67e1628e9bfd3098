/*
 * Builds fixed sets of dots for debug commands, to load the map with many dots without a server.
 * The sets depend only on the given point. Ids are negative so they never meet the server's,
 * which count up from 1: load uses -1 downward and spike -1_000_001 downward, so both sets can be
 * stored together.
 */
package net.mellenor.worlddot.data

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.core.Dot
import net.mellenor.worlddot.core.GameConfig

object DebugSeed {
    private const val LOAD_COUNT = 600
    private const val SPIKE_COUNT = 300
    private const val RADIUS_M = 3_000.0
    private const val METERS_PER_DEGREE = 111_195.0
    // Angle d'or : les points d'une spirale de Fibonacci couvrent le disque sans se regrouper.
    private val GOLDEN_ANGLE = PI * (3.0 - sqrt(5.0))

    /**
     * LOAD_COUNT dots on a spiral filling a disc of RADIUS_M around the point. Sizes and colours
     * cycle with the index, so every size appears with every palette colour.
     */
    fun load(lat: Double, lon: Double): List<Dot> {
        val lonScale = 1.0 / cos(lat * PI / 180.0).coerceAtLeast(0.01)
        return List(LOAD_COUNT) { i ->
            val distance = RADIUS_M * sqrt((i + 0.5) / LOAD_COUNT) / METERS_PER_DEGREE
            val angle = i * GOLDEN_ANGLE
            dot(-1L - i, lat + distance * sin(angle), lon + distance * lonScale * cos(angle), i)
        }
    }

    /** SPIKE_COUNT dots all on the same point. */
    fun spike(lat: Double, lon: Double): List<Dot> =
        List(SPIKE_COUNT) { i -> dot(-1_000_001L - i, lat, lon, i) }

    private fun dot(id: Long, lat: Double, lon: Double, index: Int): Dot {
        val sizes = BrushSize.entries
        val palette = GameConfig.PALETTE
        return Dot(id, lat, lon, palette[index % palette.size], sizes[index % sizes.size], 0L)
    }
}

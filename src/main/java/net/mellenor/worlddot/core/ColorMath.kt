/*
 * Conversions between packed 0xRRGGBB colours and hue, saturation and value, for the colour wheel.
 * Hue is in degrees (0 up to 360), saturation and value in 0..1.
 */
package net.mellenor.worlddot.core

import kotlin.math.roundToInt

object ColorMath {
    /** Grey has no hue, so it reads as hue 0 with saturation 0. */
    fun rgbToHsv(rgb: Int): Triple<Double, Double, Double> {
        val r = (rgb shr 16 and 0xFF) / 255.0
        val g = (rgb shr 8 and 0xFF) / 255.0
        val b = (rgb and 0xFF) / 255.0
        val max = maxOf(r, g, b)
        val delta = max - minOf(r, g, b)
        val hue = when {
            delta == 0.0 -> 0.0
            max == r -> 60.0 * ((g - b) / delta)
            max == g -> 60.0 * ((b - r) / delta + 2.0)
            else -> 60.0 * ((r - g) / delta + 4.0)
        }
        val saturation = if (max == 0.0) 0.0 else delta / max
        return Triple((hue + 360.0) % 360.0, saturation, max)
    }

    /** Hue wraps around 360; saturation and value are clamped to 0..1. */
    fun hsvToRgb(h: Float, s: Float, v: Float): Int {
        val hue = ((h % 360f) + 360f) % 360f / 60f
        val sat = s.coerceIn(0f, 1f)
        val value = v.coerceIn(0f, 1f)
        val sector = hue.toInt().coerceAtMost(5)
        val f = hue - sector
        val p = value * (1f - sat)
        val q = value * (1f - sat * f)
        val t = value * (1f - sat * (1f - f))
        val (r, g, b) = when (sector) {
            0 -> Triple(value, t, p)
            1 -> Triple(q, value, p)
            2 -> Triple(p, value, t)
            3 -> Triple(p, q, value)
            4 -> Triple(t, p, value)
            else -> Triple(value, p, q)
        }
        return (channel(r) shl 16) or (channel(g) shl 8) or channel(b)
    }

    private fun channel(x: Float): Int = (x * 255f).roundToInt().coerceIn(0, 255)
}

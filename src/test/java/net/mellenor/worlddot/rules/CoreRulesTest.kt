// Guards the pure core rules: cooldown bounds and text, zone containment and growth, colour round trips, dot GeoJSON.
package net.mellenor.worlddot.rules

import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.core.ColorMath
import net.mellenor.worlddot.core.Cooldown
import net.mellenor.worlddot.core.Dot
import net.mellenor.worlddot.core.DotGeoJson
import net.mellenor.worlddot.core.GameConfig
import net.mellenor.worlddot.core.Zone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    @Test
    fun cooldownIsBoundedAndFormattedRoundingUp() {
        // Arguments are end time then now: 1 ms before the end leaves 1, and at or past the end
        // leaves 0.
        assertEquals(1L, Cooldown.remainingMs(10_000, 9_999, BrushSize.SMALL))
        assertEquals(0L, Cooldown.remainingMs(10_000, 10_000, BrushSize.SMALL))
        assertEquals(0L, Cooldown.remainingMs(10_000, 99_000, BrushSize.SMALL))
        // An end far in the future is capped at the size's full cooldown.
        assertEquals(BrushSize.SMALL.cooldownMs, Cooldown.remainingMs(1_000_000_000, 0, BrushSize.SMALL))
        assertEquals(BrushSize.LARGE.cooldownMs, Cooldown.remainingMs(1_000_000_000, 0, BrushSize.LARGE))
        // Times round up to whole seconds: 1,001 ms shows 0:02, 59,999 ms shows 1:00, and
        // 3,599,001 ms becomes 3,600 s, shown as 1:00:00. Negative times show 0:00, and the hour
        // field appears only from one hour up.
        val shown = listOf(-5L, 0L, 1L, 1_000L, 1_001L, 59_999L, 3_599_001L, 3_661_000L).map(Cooldown::format)
        assertEquals(listOf("0:00", "0:00", "0:01", "0:01", "0:02", "1:00", "1:00:00", "1:01:01"), shown)
    }

    @Test
    fun zoneContainsWithEdgesAndGrowsClamped() {
        val zone = Zone(0.0, 0.0, 2.0, 1.0)
        // Edges count, so a zone contains itself.
        assertTrue(zone.contains(zone))
        assertTrue(zone.contains(Zone(0.5, 0.2, 1.5, 0.8)))
        assertFalse(zone.contains(Zone(0.5, 0.2, 2.1, 0.8)))
        assertFalse(zone.contains(Zone(-0.1, 0.2, 1.5, 0.8)))
        // Growth adds half the width and half the height on each side: width 2 gives ±1 and height
        // 1 gives ±0.5.
        assertEquals(Zone(-1.0, -0.5, 3.0, 1.5), zone.grown(0.5))
        // Width 9 gives ±4.5, so east 183.5 is clamped to 180. Height 4 gives ±2, so north 86 is
        // clamped to 85.
        assertEquals(Zone(165.5, 78.0, 180.0, 85.0), Zone(170.0, 80.0, 179.0, 84.0).grown(0.5))
    }

    @Test
    fun hsvRoundTripKeepsPaletteColours() {
        for (rgb in GameConfig.PALETTE) {
            val (h, s, v) = ColorMath.rgbToHsv(rgb)
            assertEquals(Integer.toHexString(rgb), rgb, ColorMath.hsvToRgb(h.toFloat(), s.toFloat(), v.toFloat()))
        }
        // A hue of -120 wraps to 240, which is pure blue.
        assertEquals(0x0000FF, ColorMath.hsvToRgb(-120f, 1f, 1f))
    }

    @Test
    fun dotFeatureIsAClosedRingOfTheDiameterWithPointDecimals() {
        val saved = Locale.getDefault()
        // The French locale writes decimal commas; the regex below accepts only points, so this
        // proves the JSON ignores the default locale. The `finally` block restores the locale for
        // other tests.
        Locale.setDefault(Locale.FRANCE)
        try {
            // The alpha byte is dropped and the colour is written as lowercase hex.
            val json = DotGeoJson.feature(Dot(7, 60.0, 10.0, 0xFF0A0B0C.toInt(), BrushSize.LARGE, 0))
            assertTrue(json, json.contains("\"color\":\"#0a0b0c\""))
            val points = Regex("""\[(-?\d+\.\d+),(-?\d+\.\d+)]""").findAll(json)
                .map { it.groupValues[1].toDouble() to it.groupValues[2].toDouble() }.toList()
            // The ring has 33 coordinate pairs, with the first repeated as the last to close it.
            assertEquals(33, points.size)
            assertEquals(points.first(), points.last())
            // 100 m divided by the mean Earth radius gives radians; times 180/π gives about
            // 0.000899 degrees of latitude. The longitude span is divided by cos 60° = 0.5, so it
            // is about twice that.
            val diameterDeg = 100.0 / 6_371_008.8 * 180.0 / PI
            val lats = points.map { it.second }
            val lons = points.map { it.first }
            assertEquals(diameterDeg, lats.max() - lats.min(), 2e-7)
            assertEquals(diameterDeg / cos(60.0 * PI / 180.0), lons.max() - lons.min(), 2e-7)
            assertEquals(60.0, (lats.max() + lats.min()) / 2, 1e-7)
        } finally {
            Locale.setDefault(saved)
        }
    }
}

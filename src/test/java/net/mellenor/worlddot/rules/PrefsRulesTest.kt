// Guards the stored forms of Prefs: colour slots, size fallback, per-size cooldowns, opacity clamp, device id.
package net.mellenor.worlddot.rules

import android.content.Context
import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.core.GameConfig
import net.mellenor.worlddot.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The test writes keys straight into this file and expects `Prefs` to read them, so both use
     * the same preferences name.
     */
    private val raw = app.getSharedPreferences("worlddot", Context.MODE_PRIVATE)
    private val prefs = Prefs(app)

    @Test
    fun customColoursKeepFiveMaskedSlotsWithGaps() {
        prefs.customColors = listOf(0xFF0000, null, 0x00FF00, 0xFF0000FF.toInt(), null)
        // Alpha is masked off (0xFF0000FF reads back as 0x0000FF), and null slots stay in place as
        // gaps.
        assertEquals(listOf(0xFF0000, null, 0x00FF00, 0x0000FF, null), Prefs(app).customColors)
        // The stored form is comma-separated hex. Here `1ff0000` masks to 0xFF0000, empty and `zz`
        // read as null, and only the first five entries are kept.
        raw.edit().putString("custom_colors", "1ff0000,,zz,1,2,3,4").commit()
        assertEquals(listOf(0xFF0000, null, null, 1, 2), prefs.customColors)
    }

    @Test
    fun sizeCooldownsOpacityAndDeviceIdReadBack() {
        prefs.size = BrushSize.MEDIUM
        assertEquals(BrushSize.MEDIUM, Prefs(app).size)
        raw.edit().putInt("size_m", 33).commit()
        // A stored value that matches no size falls back to the default.
        assertEquals(GameConfig.DEFAULT_SIZE, prefs.size)

        prefs.setCooldownEndMs(BrushSize.SMALL, 1_000)
        prefs.setCooldownEndMs(BrushSize.LARGE, 2_000)
        // The single-key `cooldown_end_ms` is not read for any size, so medium stays 0, and
        // `clearCooldowns` removes it as well.
        raw.edit().putLong("cooldown_end_ms", 3_000).commit()
        assertEquals(listOf(1_000L, 0L, 2_000L), BrushSize.entries.map(prefs::cooldownEndMs))
        prefs.clearCooldowns()
        assertEquals(listOf(0L, 0L, 0L), BrushSize.entries.map(prefs::cooldownEndMs))
        assertFalse(raw.contains("cooldown_end_ms"))

        prefs.roadOpacity = 1.7f
        // Opacity is clamped into 0 to 1 when stored.
        assertEquals(1f, prefs.roadOpacity)
        prefs.roadOpacity = -0.3f
        assertEquals(0f, prefs.roadOpacity)

        val id = prefs.deviceId
        // The id is 32 characters from letters, digits, `_` and `-`, and a second `Prefs` reads
        // the same one back.
        assertTrue(id, id.matches(Regex("[A-Za-z0-9_-]{32}")))
        assertEquals(id, Prefs(app).deviceId)
    }
}

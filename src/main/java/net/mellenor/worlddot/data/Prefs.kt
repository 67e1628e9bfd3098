/*
 * Keeps the device identity, drawing preferences and per-brush-size cooldown ends in one private
 * SharedPreferences file. Getters read storage directly and setters write through edit, which
 * applies asynchronously, so there is no in-memory cache. Each brush size has its own cooldown
 * key.
 */
package net.mellenor.worlddot.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import androidx.core.content.edit

import java.security.SecureRandom

import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.core.GameConfig

/**
 * Durable on-device identity, user preferences and per-size cooldown ends.
 */
class Prefs(context: Context) {
    /**
     * applicationContext avoids holding on to a passed-in Activity.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("worlddot", Context.MODE_PRIVATE)

    /** When the cooldown for [size] ends, on the device clock. 0 if none. */
    fun cooldownEndMs(size: BrushSize): Long =
        prefs.getLong(cooldownKey(size), 0L)

    /**
     * This stores an absolute device-clock time. Writing 0 reads back the same as having no
     * cooldown.
     */
    fun setCooldownEndMs(size: BrushSize, value: Long) {
        prefs.edit { putLong(cooldownKey(size), value) }
    }

    /**
     * Every per-size key and the older single key are removed in one edit.
     */
    fun clearCooldowns() {
        prefs.edit {
            BrushSize.entries.forEach { remove(cooldownKey(it)) }
            remove("cooldown_end_ms") // legacy single-cooldown key
        }
    }

    /**
     * For example, a 50 m brush uses "cooldown_end_ms_50". Changing a size's diameter would strand
     * its stored cooldown.
     */
    private fun cooldownKey(size: BrushSize): String =
        "cooldown_end_ms_${size.diameterMeters}"

    /** Random, client-generated, created on first read. */
    val deviceId: String
        get() = prefs.getString(KEY_DEVICE, null) ?: run {
            // 24 random bytes encode to 32 URL-safe Base64 characters, with no padding or line
            // break.
            val bytes = ByteArray(24).also { SecureRandom().nextBytes(it) }
            val id = Base64.encodeToString(
                bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
            )
            // The ID is saved on first read, so later reads return the same value until app data
            // is cleared.
            prefs.edit { putString(KEY_DEVICE, id) }
            id
        }

    var color: Int
        get() = prefs.getInt(KEY_COLOR, GameConfig.DEFAULT_COLOR)
        set(value) = prefs.edit { putInt(KEY_COLOR, value) }

    /**
     * The size is stored as its diameter in meters. If fromDiameter returns null, including for
     * the unset fallback 0, DEFAULT_SIZE is used.
     */
    var size: BrushSize
        get() = BrushSize.fromDiameter(prefs.getInt(KEY_SIZE, 0)) ?: GameConfig.DEFAULT_SIZE
        set(value) = prefs.edit { putInt(KEY_SIZE, value.diameterMeters) }

    /** Whether place labels are shown. */
    var labelsVisible: Boolean
        get() = prefs.getBoolean(KEY_LABELS, true)
        set(value) = prefs.edit { putBoolean(KEY_LABELS, value) }

    /** Whether the marker is shown. */
    var markerVisible: Boolean
        get() = prefs.getBoolean(KEY_MARKER, true)
        set(value) = prefs.edit { putBoolean(KEY_MARKER, value) }

    /** Opacity of the road layer, clamped to 0..1 (0 hides it). */
    var roadOpacity: Float
        get() = prefs.getFloat(KEY_ROAD_OPACITY, 0.5f).coerceIn(0f, 1f)
        set(value) = prefs.edit { putFloat(KEY_ROAD_OPACITY, value) }

    /**
     * The user's saved custom colors (five slots), persisted as a comma-separated
     * list of hex ints in `0xRRGGBB` form. A missing or unparsable slot is null.
     */
    var customColors: List<Int?>
        get() {
            // For example, "ff0000,,00ff00" reads as [0xFF0000, null, 0x00FF00, null, null]. Extra
            // entries are ignored, and bits above 0xFFFFFF are masked off.
            val parts = (prefs.getString(KEY_CUSTOM_COLORS, "") ?: "").split(',')
            return List(5) { i ->
                parts.getOrNull(i)?.toIntOrNull(16)?.and(0xFFFFFF)
            }
        }
        set(value) = prefs.edit {
            // Values are written as lowercase hex with no 0x, and nulls become empty fields, so
            // the getter parses them back.
            putString(KEY_CUSTOM_COLORS, value.joinToString(",") { it?.toString(16) ?: "" })
        }

    private companion object {
        /**
         * These are the stored key names, and renaming one loses the values already saved under
         * it.
         */
        const val KEY_DEVICE = "device_id"
        const val KEY_COLOR = "color"
        const val KEY_SIZE = "size_m"
        const val KEY_LABELS = "labels_visible"
        const val KEY_MARKER = "marker_visible"
        const val KEY_ROAD_OPACITY = "road_opacity"
        const val KEY_CUSTOM_COLORS = "custom_colors"
    }
}

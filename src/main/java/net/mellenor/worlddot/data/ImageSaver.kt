/*
 * Crops a map snapshot to a screen rectangle, stamps the attribution into its bottom-right corner
 * and writes the result out as a PNG. cropAndStamp returns a new mutable bitmap and draws nothing
 * onto the snapshot itself. save chooses MediaStore or an app-specific folder by API level. It
 * returns a short path string, or null when the write fails or anything throws.
 */
package net.mellenor.worlddot.data

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Saves a viewport snapshot as a PNG under WorldDot, and crops it to a screen
 * rect with an in-corner attribution stamp.
 */
object ImageSaver {
    // Attribution stamped onto saved images.
    const val ATTRIBUTION = "© OpenFreeMap  © OpenMapTiles  © OpenStreetMap"

    /**
     * Crops [snapshot] to the screen rect and stamps [ATTRIBUTION] in the
     * bottom-right on a small translucent pill.
     */
    fun cropAndStamp(
        snapshot: Bitmap,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        density: Float,
    ): Bitmap {
        // Clamps the rect into the bitmap so the crop is at least 1×1. For a 1080-wide snapshot,
        // left -10 becomes 0 and right 5000 becomes 1080.
        val l = left.coerceIn(0, snapshot.width - 1)
        val t = top.coerceIn(0, snapshot.height - 1)
        val r = right.coerceIn(l + 1, snapshot.width)
        val b = bottom.coerceIn(t + 1, snapshot.height)
        // The sub-bitmap is copied to a mutable ARGB_8888 bitmap because the Canvas below must
        // draw on it.
        val out = Bitmap.createBitmap(snapshot, l, t, r - l, b - t)
            .copy(Bitmap.Config.ARGB_8888, true)

        // Sizes are dp scaled by density: at density 2 the margin is 12px, the pill padding 8px
        // and the text 20px.
        val padPx = 6f * density
        val bgPadPx = 4f * density
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF1B1B1B.toInt()
            textSize = 10f * density
        }
        // Text shrinks proportionally to fit between the margins. A 300px crop at density 2 leaves
        // 300-24-16 = 260px, so text measuring 320px becomes 20 × 260/320 = 16.25px. When
        // maxTextWidth is not positive, no scaling happens.
        val maxTextWidth = out.width - padPx * 2 - bgPadPx * 2
        val measured = paint.measureText(ATTRIBUTION)
        if (measured > maxTextWidth && maxTextWidth > 0) {
            paint.textSize *= (maxTextWidth / measured)
        }
        val textWidth = paint.measureText(ATTRIBUTION)
        val metrics = paint.fontMetrics
        val textHeight = metrics.descent - metrics.ascent

        // The pill is anchored padPx in from the right and bottom edges and grows left and up by
        // the text size plus padding on each side.
        val rectRight = out.width - padPx
        val rectBottom = out.height - padPx
        val rectTop = rectBottom - textHeight - bgPadPx * 2
        val rectLeft = rectRight - textWidth - bgPadPx * 2
        Canvas(out).apply {
            drawRoundRect(
                rectLeft, rectTop, rectRight, rectBottom,
                bgPadPx, bgPadPx,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCCFFFFFF.toInt() },
            )
            // The baseline sits bgPadPx plus the descent above the pill bottom, so descenders end
            // at the inner padding.
            drawText(
                ATTRIBUTION,
                rectLeft + bgPadPx,
                rectBottom - bgPadPx - metrics.descent,
                paint,
            )
        }
        return out
    }

    /**
     * Writes [image] as a PNG into a WorldDot pictures folder and returns
     * a short display path, or null on failure.
     *
     * API 29+ uses MediaStore (Pictures/WorldDot); older versions write to the
     * app's external Pictures dir and report the absolute file path.
     */
    fun save(context: Context, image: Bitmap): String? = try {
        // Names have one-second resolution, so two saves in the same second get the same name.
        // Locale.ROOT keeps the digits ASCII.
        val name = "WorldDot-" +
            SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date()) + ".png"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/WorldDot",
                )
                // IS_PENDING 1 keeps the entry hidden from other apps until the PNG is fully
                // written.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            // ok is true only when insert gave a URI, a stream opened, and compress reported
            // success; a stream that throws counts as a failure, so its row is deleted below.
            val ok = uri != null && runCatching {
                resolver.openOutputStream(uri)?.use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }.getOrNull() == true
            // On success the pending flag is cleared so the image becomes visible. On failure the
            // inserted row is deleted so no empty entry is left.
            if (uri != null) {
                if (ok) {
                    values.clear()
                    values.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                } else {
                    resolver.delete(uri, null, null)
                }
            }
            // This is a fixed display label, not the file's real location.
            if (ok) "Images/WorldDot" else null
        } else {
            val dir = File(
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "WorldDot",
            )
            dir.mkdirs()
            val file = File(dir, name)
            val ok = FileOutputStream(file).use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            if (ok) file.absolutePath else null
        }
    } catch (e: Exception) {
        // Any exception from either branch yields null, the same as an ordinary failure.
        null
    }
}

// Guards ImageSaver.cropAndStamp: the crop is clamped into the snapshot (at least 1x1) and drawn on a new bitmap.
package net.mellenor.worlddot.rules

import android.graphics.Bitmap
import android.graphics.Color
import net.mellenor.worlddot.data.ImageSaver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageSaverRulesTest {
    @Test
    fun cropIsClampedToTheSnapshotAndLeavesItUntouched() {
        val snapshot = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLUE)
            setPixel(10, 20, Color.RED)
        }
        val before = snapshot.copy(Bitmap.Config.ARGB_8888, false)
        fun crop(l: Int, t: Int, r: Int, b: Int) = ImageSaver.cropAndStamp(snapshot, l, t, r, b, 2f)

        // Cropping from (10,20) to (110,70) gives 100×50, and the red pixel at (10,20) lands at
        // the crop's (0,0).
        val inside = crop(10, 20, 110, 70)
        assertEquals(100 to 50, inside.width to inside.height)
        assertEquals(Color.RED, inside.getPixel(0, 0))
        assertTrue(inside.isMutable)
        // An oversized rectangle is clamped to the full 200×100. A reversed, empty or fully
        // outside rectangle each falls back to 1×1.
        for ((rect, size) in listOf(
            listOf(-10, -10, 500, 500) to (200 to 100),
            listOf(150, 80, 20, 10) to (1 to 1),
            listOf(50, 50, 50, 50) to (1 to 1),
            listOf(250, 120, 300, 130) to (1 to 1),
        )) {
            val out = crop(rect[0], rect[1], rect[2], rect[3])
            assertNotSame(snapshot, out)
            assertEquals("$rect", size, out.width to out.height)
        }
        // A full-size crop no longer matches the original pixels, so something is drawn on the
        // output. The next check shows the snapshot itself still matches the copy taken before.
        assertFalse(crop(0, 0, 200, 100).sameAs(before))
        assertTrue(before.sameAs(snapshot))
    }
}

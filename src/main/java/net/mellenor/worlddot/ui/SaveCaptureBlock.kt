/*
 * Saves a captured bitmap in three steps. It crops and stamps the image on the Default dispatcher
 * and writes the file on IO. Back on the caller's context, it resets the saving flag, closes the
 * capture and reports the outcome in a toast.
 */
package net.mellenor.worlddot.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.mellenor.worlddot.data.ImageSaver
import kotlin.math.roundToInt

/** Closure d'enregistrement de la capture : preparation de l'image puis ecriture. */
internal class SaveCaptureBlock(
  private val state: AppState,
  private val context: Context,
  private val bitmap: Bitmap,
  private val frame: Rect,
  private val density: Float,
  private val saving: MutableState<Boolean>,
) : suspend () -> Unit {
  override suspend operator fun invoke() {
    // Preparation en thread de calcul.
    val savedPath = withContext(Dispatchers.Default) {
      // Frame edges are rounded to whole pixels before cropping, and density is passed through
      // unchanged.
      val cropped = ImageSaver.cropAndStamp(
        bitmap,
        frame.left.roundToInt(),
        frame.top.roundToInt(),
        frame.right.roundToInt(),
        frame.bottom.roundToInt(),
        density,
      )
      // L'ecriture, elle, sur un thread d'IO.
      withContext(Dispatchers.IO) { ImageSaver.save(context, cropped) }
    }
    // Reached once save returns. A null result means the write failed, so the toast shows an
    // error; otherwise it shows the saved location.
    saving.value = false
    state.captureOpen = false
    Toast.makeText(
      context,
      if (savedPath != null) "Image enregistr" + 'é' + "e dans $savedPath" else "L'image n'a pas pu " + 'ê' + "tre enregistr" + 'é' + "e",
      Toast.LENGTH_LONG,
    ).show()
  }
}

/*
 * Shows a full-screen crop overlay: a resizable frame over dimmed surroundings, corner handles for
 * resizing, a hint text and a bottom button row. The frame is one piece of Compose state in
 * overlay pixels. The canvas, the handles and the buttons all read it, and drag gestures and the
 * square button replace it with a new Rect. Save hands the current frame to onSave, while Back and
 * the first button call onCancel. The saving flag only disables the save button and changes its
 * label.
 */
package net.mellenor.worlddot.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import kotlin.math.roundToInt

private val CaptureInk = Color(0xFF1B1B1B)

private val CapturePaper = Color(0xFFFDFCF9)

/**
 * The rectangle passed to onSave is in this overlay's own pixel space, measured from the overlay's
 * top-left corner, because it comes from the maximum constraints.
 */
@Composable
internal fun CaptureOverlay(
    saving: Boolean,
    onCancel: () -> Unit,
    onSave: (Rect) -> Unit,
) {
    // A system Back press cancels in the same way as the first button.
    BackHandler(onBack = onCancel)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val width = constraints.maxWidth.toFloat()
        val height = constraints.maxHeight.toFloat()
        val density = LocalDensity.current
        val minSizePx = with(density) { 96.dp.toPx() }
        val handleSizePx = with(density) { 48.dp.toPx() }
        // Keying on width and height resets the frame whenever the overlay size changes, so a
        // frame from an old size never lies outside the new bounds. For example, 1000×2000 px
        // gives left 100, top 440, right 900 and bottom 1240.
        var frame by remember(width, height) {
            mutableStateOf(
                Rect(
                    left = width * 0.10f,
                    top = height * 0.22f,
                    right = width * 0.90f,
                    bottom = height * 0.62f,
                ),
            )
        }

        // Four dim rectangles cover everything outside the frame without overlapping. The top and
        // bottom bands span the full width, and the side bands span only the frame's height.
        Canvas(Modifier.fillMaxSize()) {
            val dim = Color.Black.copy(alpha = 0.45f)
            drawRect(dim, Offset.Zero, Size(size.width, frame.top))
            drawRect(dim, Offset(0f, frame.bottom), Size(size.width, size.height - frame.bottom))
            drawRect(dim, Offset(0f, frame.top), Size(frame.left, frame.height))
            drawRect(
                color = dim,
                topLeft = Offset(frame.right, frame.top),
                size = Size(size.width - frame.right, frame.height),
            )
            // A wide white stroke is drawn first and a thin ink stroke over it, so the border
            // shows as dark on light and stays visible on any background.
            drawRect(
                color = Color.White,
                topLeft = frame.topLeft,
                size = frame.size,
                style = Stroke(width = 3.dp.toPx()),
            )
            drawRect(
                color = CaptureInk,
                topLeft = frame.topLeft,
                size = frame.size,
                style = Stroke(width = 1.dp.toPx()),
            )
        }

        // The corner's movesLeft and movesTop flags pick which of the frame's edges the handle
        // sits on and which edges it drags.
        Corner.entries.forEach { corner ->
            val x = if (corner.movesLeft) frame.left else frame.right
            val y = if (corner.movesTop) frame.top else frame.bottom
            Box(
                modifier =
                    Modifier
                        .offset {
                            // The offset centres the 48 dp touch box on the corner point, so half
                            // of the handle may extend past the screen edge.
                            IntOffset(
                                x = (x - handleSizePx / 2f).roundToInt(),
                                y = (y - handleSizePx / 2f).roundToInt(),
                            )
                        }
                        .size(48.dp)
                        .pointerInput(corner, width, height) {
                            // A corner moves its two edges, keeping the frame inside the overlay
                            // and at least minSizePx wide and tall.
                            detectDragGestures { change, drag ->
                                change.consume()
                                // Each drag event reads the latest frame state and builds a fresh
                                // Rect. A moving edge is clamped between the overlay border and
                                // the opposite edge minus minSizePx. For example, with right at
                                // 900 and minSizePx at 96, dragging left from 100 by −200 gives 0,
                                // and dragging it by +900 gives 804.
                                frame = Rect(
                                    left = if (corner.movesLeft) {
                                        (frame.left + drag.x).coerceIn(0f, frame.right - minSizePx)
                                    } else {
                                        // Edges that this corner does not control are copied
                                        // unchanged, so the opposite corner stays fixed.
                                        frame.left
                                    },
                                    top = if (corner.movesTop) {
                                        (frame.top + drag.y).coerceIn(0f, frame.bottom - minSizePx)
                                    } else {
                                        frame.top
                                    },
                                    right = if (corner.movesLeft) {
                                        frame.right
                                    } else {
                                        (frame.right + drag.x).coerceIn(frame.left + minSizePx, width)
                                    },
                                    bottom = if (corner.movesTop) {
                                        frame.bottom
                                    } else {
                                        (frame.bottom + drag.y).coerceIn(frame.top + minSizePx, height)
                                    },
                                )
                            }
                        }
                        .clearAndSetDescription("Coin du cadre"),
                contentAlignment = Alignment.Center,
            ) {
                // The visible dot is smaller than its 48 dp parent, so the touch target is larger
                // than what is drawn.
                Box(
                    Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .border(2.dp, CaptureInk, CircleShape),
                )
            }
        }

        // safeDrawingPadding keeps the hint and buttons clear of system bars and cutouts, while
        // the frame and handles still use the full overlay area.
        Box(Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp)) {
            Text(
                text = "Déplacez la carte, puis ajustez le cadre par ses coins.",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(CapturePaper.copy(alpha = 0.92f))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = CaptureInk,
                fontSize = 13.sp,
            )
            // The two round buttons keep their fixed size. The save button takes the remaining
            // width through weight(1f).
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(60.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val buttonColors = ButtonDefaults.buttonColors(
                    containerColor = CapturePaper,
                    contentColor = CaptureInk,
                )
                val buttonElevation = ButtonDefaults.buttonElevation(defaultElevation = 4.dp)
                // Calls onCancel directly, whatever the saving state.
                Button(
                    onClick = onCancel,
                    modifier = Modifier.height(60.dp),
                    shape = RoundedCornerShape(30.dp),
                    colors = buttonColors,
                    elevation = buttonElevation,
                ) { Text("Annuler", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
                // Shrinks the frame to a square around the same centre, using the shorter side.
                // Because the square lies inside the old frame, it stays in bounds and at least
                // minSizePx wide. For example, an 800×400 frame centred at (500, 840) becomes left
                // 300, top 640, right 700 and bottom 1040.
                Button(
                    onClick = {
                        val side = min(frame.width, frame.height)
                        val center = frame.center
                        frame = Rect(
                            left = center.x - side / 2f,
                            top = center.y - side / 2f,
                            right = center.x + side / 2f,
                            bottom = center.y + side / 2f,
                        )
                    },
                    modifier = Modifier.height(60.dp),
                    shape = RoundedCornerShape(30.dp),
                    colors = buttonColors,
                    elevation = buttonElevation,
                ) { Text("Carré", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
                // Passes the frame as it is at the moment of the click. While saving is true the
                // button is disabled, so repeated taps cannot trigger a second save.
                Button(
                    onClick = {
                        onSave(frame)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(60.dp),
                    enabled = !saving,
                    shape = RoundedCornerShape(30.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CaptureInk,
                        contentColor = CapturePaper,
                    ),
                    elevation = buttonElevation,
                ) {
                    // The label follows the saving flag, so it changes as soon as the caller
                    // updates that flag.
                    Text(
                        text = if (saving) "Enregistrement…" else "Enregistrer",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/*
 * Builds the private pieces of a map's floating controls. Each piece is a rounded, shadowed
 * surface in Paper with content drawn in Ink. RoundControl wraps any content in a clickable
 * surface. ControlLabel and MarkerIcon draw that content, fading to 40% ink when a label is struck
 * or dimmed or the marker is hidden. RoadOpacityPanel keeps no state of its own: it shows the
 * given value as a whole percentage and reports every slider change through onChange, so the
 * caller must store the new value and pass it back.
 */
package net.mellenor.worlddot.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

private val Paper = Color(0xFFFDFCF9)

private val Ink = Color(0xFF1B1B1B)

@Composable
private fun RoundControl(
    modifier: Modifier = Modifier,
    contentDescription: String,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Passing onClick to Surface makes the whole rounded area one tap target. With an Unspecified
    // content colour, children inherit no colour, so ControlLabel and MarkerIcon set Ink
    // themselves.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        color = Paper,
        contentColor = Color.Unspecified,
        shadowElevation = 4.dp,
    ) {
        Box(
            modifier = Modifier.clearAndSetDescription(contentDescription),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}

@Composable
private fun ControlLabel(
    label: String,
    struck: Boolean = false,
    dimmed: Boolean = false,
) {
    Text(
        text = label,
        color = if (struck || dimmed) Ink.copy(alpha = 0.4f) else Ink,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        textDecoration = if (struck) TextDecoration.LineThrough else null,
    )
}

@Composable
private fun MarkerIcon(visible: Boolean) {
    Canvas(modifier = Modifier.size(24.dp)) {
        val markerColor = if (visible) Ink else Ink.copy(alpha = 0.4f)
        // The centre of the 24dp canvas is (12dp, 12dp). Both circles share it, so the 2.5dp dot
        // sits inside the 7dp ring.
        val centre = center
        drawCircle(
            color = markerColor,
            radius = 7.dp.toPx(),
            center = centre,
            style = Stroke(width = 2.dp.toPx()),
        )
        drawCircle(color = markerColor, radius = 2.5.dp.toPx(), center = centre)
        // A hidden marker is crossed out diagonally.
        if (!visible) {
            // The line runs from (3dp, 3dp) to (21dp, 21dp), top-left to bottom-right. The 3dp
            // inset keeps the round 1dp caps inside the canvas.
            drawLine(
                color = markerColor,
                start = Offset(3.dp.toPx(), 3.dp.toPx()),
                end = Offset(size.width - 3.dp.toPx(), size.height - 3.dp.toPx()),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}

@Composable
private fun RoadOpacityPanel(
    value: Float,
    onChange: (Float) -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = Paper,
        shadowElevation = 4.dp,
    ) {
        Row(
            modifier = Modifier
                .height(48.dp)
                .padding(start = 16.dp, end = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Voies",
                color = Ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(8.dp))
            // The Slider uses its default 0 to 1 range. The thumb moves only when the caller feeds
            // the changed value back in.
            Slider(
                value = value,
                onValueChange = onChange,
                modifier = Modifier
                    .width(170.dp)
                    .semantics { contentDescription = "Voies" },
                colors = SliderDefaults.colors(
                    thumbColor = Ink,
                    activeTrackColor = Ink,
                    inactiveTrackColor = Ink.copy(alpha = 0.2f),
                ),
            )
            // The fraction becomes a rounded percent, so 0.456 becomes 45.6 and then 46, shown as
            // "46 %". The fixed 44dp end-aligned width stops the slider from shifting as the
            // number of digits changes.
            Text(
                text = "${(value * 100f).roundToInt()} %",
                modifier = Modifier.width(44.dp),
                color = Ink,
                fontSize = 13.sp,
                textAlign = TextAlign.End,
            )
        }
    }
}

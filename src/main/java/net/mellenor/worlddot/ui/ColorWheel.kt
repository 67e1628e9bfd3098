/*
 * A Compose colour picker: hue and saturation are set by touching or dragging on a circular wheel,
 * lightness by a slider, and the result is handed back as a packed RGB int. ColorWheelPanel keeps
 * the three HSV components as remembered float state, seeded from the initial colour through
 * ColorMath.rgbToHsv, and rebuilds rgb with hsvToRgb on every recomposition. It passes that state
 * down to the private Wheel, which draws it and reports touches back through onPick. Adding to the
 * palette calls onKeep first and calls onUse only when onKeep returns true; otherwise the panel
 * stays open and shows a notice. The back gesture and the close button both call onCancel.
 */
package net.mellenor.worlddot.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.mellenor.worlddot.core.ColorMath
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * Paper is the background tone, under the shared Ink, of every text, border, button and marker
 * outline in the panel.
 */
private val Paper = Color(0xFFFDFCF9)
/**
 * Seven evenly spaced stops at 60° steps, with red at both ends so the sweep closes without a seam
 * at 0°/360°. Compose's sweep gradient starts on the positive x axis and runs clockwise on screen,
 * the same direction as atan2(dy, dx) with y pointing down. That is why the angle read in Wheel
 * matches the colour drawn under the finger.
 */
val HUES = listOf(
    Color(0xFFFF0000),
    Color(0xFFFFFF00),
    Color(0xFF00FF00),
    Color(0xFF00FFFF),
    Color(0xFF0000FF),
    Color(0xFFFF00FF),
    Color(0xFFFF0000),
)

/**
 * Panneau de la roue de couleurs : teinte et saturation sur la roue, clarté à la glissette.
 * Le retour arrière annule.
 */
@Composable
fun ColorWheelPanel(
    initial: Int,
    onCancel: () -> Unit,
    onUse: (Int) -> Unit,
    onKeep: (Int) -> Boolean,
) {
    // While the panel is composed, system back is routed to onCancel instead of the default back
    // behaviour.
    BackHandler(onBack = onCancel)
    val seed = remember(initial) { ColorMath.rgbToHsv(initial) }
    // These states have no key, so they keep the user's edits across recompositions. A later
    // change of initial recomputes seed but does not reset them.
    val hue = remember { mutableFloatStateOf(seed.first.toFloat()) }
    val saturation = remember { mutableFloatStateOf(seed.second.toFloat()) }
    val value = remember { mutableFloatStateOf(seed.third.toFloat()) }
    // Set once onKeep refuses a colour; nothing in this panel sets it back to false.
    val full = remember { mutableStateOf(false) }
    // Derived fresh on each recomposition, so the preview and both buttons always act on the same
    // value.
    val rgb = ColorMath.hsvToRgb(hue.floatValue, saturation.floatValue, value.floatValue)

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Roue de couleurs",
                modifier = Modifier.weight(1f),
                color = Ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Surface(
                onClick = onCancel,
                modifier = Modifier.size(44.dp),
                shape = CircleShape,
                color = Paper,
                border = BorderStroke(1.dp, Ink.copy(alpha = 0.3f)),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text("×", color = Ink, fontSize = 18.sp)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // onPick updates only hue and saturation; lightness stays under the slider's sole control.
        Wheel(
            hue = hue.floatValue,
            saturation = saturation.floatValue,
            value = value.floatValue,
            onPick = { h, s ->
                hue.floatValue = h
                saturation.floatValue = s
            },
            modifier = Modifier.size(210.dp),
        )
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Clarté",
                color = Ink.copy(alpha = 0.65f),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(12.dp))
            // The slider keeps its default 0 to 1 range, the same range Wheel uses for its
            // darkening overlay.
            Slider(
                value = value.floatValue,
                onValueChange = { value.floatValue = it },
                modifier = Modifier.weight(1f).semantics {
                    contentDescription = "Clarté"
                },
                colors = SliderDefaults.colors(
                    thumbColor = Ink,
                    activeTrackColor = Ink,
                    inactiveTrackColor = Ink.copy(alpha = 0.2f),
                ),
            )
        }

        // This notice appears only after onKeep has returned false.
        if (full.value) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Les cinq emplacements sont pris. Un appui long sur un emplacement y range la couleur en cours.",
                modifier = Modifier.fillMaxWidth(),
                color = Ink,
                fontSize = 12.sp,
            )
        }

        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Aperçu de la couleur réglée.
            Box(
                modifier = Modifier.size(52.dp)
                    .clip(CircleShape)
                    .background(dotColor(rgb))
                    .border(1.dp, Ink.copy(alpha = 0.2f), CircleShape)
                    .clearAndSetDescription("Couleur réglée"),
            )
            // Keep-then-use: a refused add leaves the panel open with the notice instead of taking
            // the colour.
            Button(
                onClick = {
                    if (onKeep(rgb)) {
                        onUse(rgb)
                    } else {
                        full.value = true
                    }
                },
                modifier = Modifier.weight(1f).height(52.dp),
                shape = RoundedCornerShape(26.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Paper,
                    contentColor = Ink,
                ),
                border = BorderStroke(1.dp, Ink.copy(alpha = 0.3f)),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
                Text("Ajouter à la palette", maxLines = 1, softWrap = false)
            }
            Button(
                onClick = { onUse(rgb) },
                modifier = Modifier.weight(1f).height(52.dp),
                shape = RoundedCornerShape(26.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Ink,
                    contentColor = Paper,
                ),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
                Text("Prendre", maxLines = 1, softWrap = false)
            }
        }
    }
}

/**
 * Draws the wheel from the given hue, saturation and value and turns pointer positions back into
 * hue and saturation. It holds no state of its own; the caller owns all three values.
 */
@Composable
private fun Wheel(
    hue: Float,
    saturation: Float,
    value: Float,
    onPick: (Float, Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier
            .semantics { contentDescription = "Roue : teinte et saturation" }
            .pointerInput(Unit) {
                // Converts the pointer position into polar coordinates around the canvas centre.
                fun pick(change: PointerInputChange) {
                    val radius = min(size.width, size.height) / 2f
                    val dx = change.position.x - size.width / 2f
                    val dy = change.position.y - size.height / 2f
                    // atan2 yields -180° to 180°; adding 360 and taking the remainder maps it into
                    // 0 to 360. A touch straight above the centre (dx 0, dy -50) gives -90°, which
                    // becomes 270°.
                    val h = ((Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()) + 360f) % 360f
                    // Distance over radius, clamped so touches past the rim, such as in the
                    // corners of a non-square canvas, give 1. With radius 100, a distance of 50
                    // gives 0.5 and a distance of 130 gives 1.
                    val s = (hypot(dx, dy) / radius).coerceIn(0f, 1f)
                    onPick(h, s)
                    // Consuming marks the event as handled, so other pointer handlers see it as
                    // already used.
                    change.consume()
                }
                // The first down is picked at once so a plain tap sets the colour. drag then
                // follows that same pointer id until it lifts.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    pick(down)
                    drag(down.id) { pick(it) }
                }
            },
    ) {
        // The layers build HSV: the sweep gives hue, and the white-to-transparent radial gives low
        // saturation at the centre. The black overlay darkens by 1 - value, and a thin outline
        // finishes the edge.
        val radius = min(size.width, size.height) / 2f
        drawCircle(
            brush = Brush.sweepGradient(HUES, center = center),
            radius = radius,
            center = center,
        )
        drawCircle(
            brush = Brush.radialGradient(listOf(Color.White, Color.Transparent), center = center, radius = radius),
            radius = radius,
            center = center,
        )
        // For example, value 0.25 draws black at alpha 0.75 over the whole wheel.
        drawCircle(color = Color.Black.copy(alpha = 1f - value), radius = radius, center = center)
        drawCircle(color = Ink.copy(alpha = 0.2f), radius = radius, center = center, style = Stroke(width = 1.dp.toPx()))

        // Anneau blanc cerné d'encre : le repère se lit sur toute la roue.
        val angle = PI.toFloat() * hue / 180f
        val spot = Offset(
            center.x + cos(angle) * saturation * radius,
            center.y + sin(angle) * saturation * radius,
        )
        drawCircle(color = Color.White, radius = 11.dp.toPx(), center = spot, style = Stroke(width = 4.dp.toPx()))
        // The white stroke of width 4 on radius 11 spans 9 to 13 dp. This ink stroke, centred on
        // 13 dp, therefore traces the white ring's outer edge.
        drawCircle(color = Ink, radius = 13.dp.toPx(), center = spot, style = Stroke(width = 1.5f.dp.toPx()))
    }
}

/*
 * Builds the paint panel's content: a close handle, one card per brush size showing its remaining
 * wait, a five-column palette grid, and a row of memory slots ending in a wheel button. Every read
 * and write goes through the given AppState. Taps call chooseSize or chooseColor, long presses
 * call storeCustomColor, and selection rings compare each item against state.size and state.color.
 * Remaining waits are computed from the nowMs value passed in, so they only change when the caller
 * recomposes with a new time. Colours are handled as Int RGB values and go through dotColor before
 * being drawn.
 */
package net.mellenor.worlddot.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.core.Cooldown
import net.mellenor.worlddot.core.GameConfig

private val WheelIconRim = Color(0xFFD0CFCD)

/**
 * Replaces the semantics of this node and all its children with one description, so a screen
 * reader announces only that text; it is used where the visual content carries no readable text.
 */
fun Modifier.clearAndSetDescription(description: String): Modifier =
    this.clearAndSetSemantics {
        contentDescription = description
    }

/**
 * Spoken names for the palette swatches, looked up by the flat index rowIdx * 5 + colIdx, so the
 * order must match GameConfig.PALETTE entry for entry. A palette longer than this list would make
 * the lookup throw IndexOutOfBoundsException.
 */
private val PALETTE_NAMES = listOf(
    "Rouge", "Framboise", "Corail",
    "Orange", "Jaune", "Citron vert",
    "Vert clair", "Vert", "Sarcelle",
    "Cyan", "Bleu ciel", "Bleu", "Indigo",
    "Violet", "Rose", "Brun",
    "Blanc", "Gris", "Ardoise", "Noir",
)

/**
 * Contenu du panneau de peinture : taille du pinceau, palette, puis mémoires
 * de couleur. L'appui long sur une mémoire y range la couleur en cours.
 */
@Composable
fun PaintSheetContent(
    state: AppState,
    nowMs: Long,
    onOpenWheel: () -> Unit,
    onClose: () -> Unit,
) {
    // Téléphone à écran court : on resserre les pastilles.
    val shortScreen = LocalConfiguration.current.screenHeightDp < 600
    // Swatch diameter: a screen height of 560 dp gives 44.dp, and 600 dp or more gives 46.dp.
    val swatch = if (shortScreen) 44.dp else 46.dp

    Column(modifier = Modifier.fillMaxWidth()) {
        // Poignée du panneau : elle ferme au toucher.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(22.dp)
                .clickable(onClick = onClose)
                .clearAndSetDescription("Fermer le panneau"),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(width = 36.dp, height = 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Ink.copy(alpha = 0.25f)),
            )
        }

        // Tailles de pinceau, de la plus petite à la plus grande, en cartes de même largeur.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Sorting by diameterMeters orders the cards from small to large whatever the enum
            // declaration order is; each card gets weight 1f, so all cards share the row width
            // equally.
            BrushSize.entries.sortedBy { it.diameterMeters }.forEach { size ->
                val remaining = state.remainingMs(size, nowMs)
                // Every card's sample dot uses the current colour, so the row previews a dot of
                // that colour at each size.
                val shown = dotColor(state.color)
                SizeButton(
                    size = size,
                    remainingMs = remaining,
                    color = shown,
                    selected = size == state.size,
                    onClick = { state.chooseSize(size) },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // chunked(5) cuts the palette into rows of five. A shorter last row still gives each
            // cell weight 1f, so its cells spread across the full width while the swatches keep
            // their fixed size.
            GameConfig.PALETTE.chunked(5).forEachIndexed { rowIdx, row ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    row.forEachIndexed { colIdx, rgb ->
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            // A swatch is ringed when its rgb equals state.color exactly, so two
                            // equal palette entries would both show as selected.
                            Swatch(
                                rgb = rgb,
                                name = PALETTE_NAMES[rowIdx * 5 + colIdx],
                                selected = rgb == state.color,
                                onClick = { state.chooseColor(rgb) },
                                modifier = Modifier.size(swatch),
                            )
                        }
                    }
                }
            }
        }

        // Fin trait qui sépare les mémoires de la palette.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp)
                .height(1.dp)
                .background(Ink.copy(alpha = 0.12f)),
        )
        // Les mémoires : vide = ouvre la roue, pleine = pose sa couleur,
        // appui long = range la couleur en cours.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One slot per entry of state.customColors, where null means empty; number is 1-based
            // and only feeds the spoken description. A tap on an empty slot opens the wheel and
            // stores nothing; only a long press writes state.color at that index.
            state.customColors.forEachIndexed { index, custom ->
                CustomSlot(
                    rgb = custom,
                    number = index + 1,
                    selected = custom != null && custom == state.color,
                    onClick = { if (custom != null) state.chooseColor(custom) else onOpenWheel() },
                    onLongClick = { state.storeCustomColor(index, state.color) },
                )
            }
            // The wheel button always sits last, and SpaceBetween spreads it and the slots evenly
            // across the padded row.
            WheelIcon(onClick = onOpenWheel)
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Appui long : ranger ici la couleur en cours.",
            modifier = Modifier.fillMaxWidth(),
            color = Ink.copy(alpha = 0.65f),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(14.dp))
    }
}

/**
 * A fixed-height pill whose clip and border both use a 28 dp radius, half of the 56 dp height, so
 * its ends are fully round. mergeDescendants makes the label and the wait text read as one item
 * carrying the selected state.
 */
@Composable
private fun SizeButton(
    size: BrushSize,
    remainingMs: Long,
    color: Color,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Sample dot diameter for each size; the when covers every BrushSize, so adding an entry
    // forces a new case here.
    val sampleSize = when (size) {
        BrushSize.SMALL -> 8.dp
        BrushSize.MEDIUM -> 18.dp
        BrushSize.LARGE -> 30.dp
    }

    // Pastille à la taille du pinceau, libellé et temps d'attente restant.
    Row(
        modifier = modifier
            .height(56.dp)
            .clip(RoundedCornerShape(28.dp))
            .border(
                width = if (selected) 3.dp else 1.dp,
                color = if (selected) Ink else Ink.copy(alpha = 0.2f),
                shape = RoundedCornerShape(28.dp),
            )
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                this.selected = selected
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(sampleSize)
                .clip(CircleShape)
                .background(color)
                .border(1.dp, Ink.copy(alpha = 0.2f), CircleShape),
        )

        Spacer(Modifier.width(8.dp))

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = size.label,
                color = Ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 17.sp,
                maxLines = 1,
            )
            // A remaining time above zero shows Cooldown.format in bold full ink. Zero or a
            // negative value shows "prête" dimmed, so an expired wait never shows a negative
            // countdown.
            Text(
                text = if (remainingMs > 0L) Cooldown.format(remainingMs) else "prête",
                color = if (remainingMs > 0L) Ink else Ink.copy(alpha = 0.65f),
                fontSize = 11.sp,
                fontWeight = if (remainingMs > 0L) FontWeight.SemiBold else FontWeight.Normal,
                lineHeight = 13.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * The order of modifiers sets the layout. The click target and semantics cover the outer circle,
 * then the ring is drawn, then padding insets the coloured dot. On a 46 dp swatch, an unselected
 * dot is 46 − 2×3 = 40 dp. When selected, it is 46 − 2×7 = 32 dp inside a 3 dp ring, which leaves
 * a visible gap between the ring and the dot.
 */
@Composable
private fun Swatch(
    rgb: Int,
    name: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = false) {
                contentDescription = name
                this.selected = selected
            }
            // Sélection : un anneau net autour de la pastille.
            .border(
                width = if (selected) 3.dp else 0.dp,
                color = if (selected) Ink else Color.Transparent,
                shape = CircleShape,
            )
            .padding(if (selected) 7.dp else 3.dp)
            .clip(CircleShape)
            .background(dotColor(rgb))
            .border(1.dp, Ink.copy(alpha = 0.2f), CircleShape),
    )
}

/**
 * Une case de mémoire : vide, elle dessine un « + » ;
 * pleine, elle est une pastille. L'appui long y range la couleur en cours.
 */
@Composable
private fun CustomSlot(
    rgb: Int?,
    number: Int,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // combinedClickable handles both the tap and the long press on the same 44 dp circle.
    // Unselected padding is 0, so a filled dot covers the whole slot; when selected, it shrinks to
    // 44 − 2×7 = 30 dp inside the ring. An empty slot keeps a transparent fill with a darker 0.35
    // outline.
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .semantics(mergeDescendants = false) {
                contentDescription = if (rgb != null) "Couleur personnalisée $number" else "Emplacement $number, vide"
                this.selected = selected
            }
            .border(
                width = if (selected) 3.dp else 0.dp,
                color = if (selected) Ink else Color.Transparent,
                shape = CircleShape,
            )
            .padding(if (selected) 7.dp else 0.dp)
            .clip(CircleShape)
            .background(if (rgb != null) dotColor(rgb) else Color.Transparent)
            .border(1.dp, Ink.copy(alpha = if (rgb != null) 0.2f else 0.35f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Only an empty slot draws the "+" mark; a filled slot shows just its colour.
        if (rgb == null) {
            Text("+", color = Ink.copy(alpha = 0.45f), fontSize = 20.sp)
        }
    }
}

/**
 * Petite roue en disque : un dégradé de teinte recouvert d'un voile blanc
 * qui la délave vers le centre, cerclé d'un fin liseré.
 */
@Composable
private fun WheelIcon(onClick: () -> Unit) {
    // Draws three circles in order over the same disc: the HUES sweep around the centre, then a
    // white-to-transparent radial veil that fades the hues towards the middle, then the rim.
    Canvas(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .clearAndSetDescription("Roue de couleurs"),
    ) {
        val rim = 1.5.dp.toPx()
        // The canvas is square, so r is half its 44 dp side.
        val r = size.minDimension / 2f
        drawCircle(Brush.sweepGradient(HUES, center), radius = r, center = center)
        drawCircle(
            Brush.radialGradient(listOf(Color.White, Color.Transparent), center, r),
            radius = r,
            center = center,
        )
        // A stroke is centred on its path, so using radius r − rim/2 keeps the whole line inside
        // the disc and the clip. For example, if rim is 3 px, the stroke runs from r − 3 px out to
        // r.
        drawCircle(WheelIconRim, radius = r - rim / 2f, center = center, style = Stroke(rim))
    }
}

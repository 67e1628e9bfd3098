/*
 * Draws the bottom action row of the map: a rounded chip showing the chosen dot colour and size
 * that toggles the paint panel, and a wide button that places a dot. The button is enabled only
 * when precise permission, network, no send in progress, a finished cooldown for the selected size
 * and a fresh fix all hold together. One status label explains the first condition that fails. The
 * flat flag swaps shadows for thin borders on both controls and switches the chip's spoken
 * description.
 */
package net.mellenor.worlddot.ui

import android.location.Location
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.mellenor.worlddot.core.Cooldown
import net.mellenor.worlddot.location.LocationPermission

/**
 * Ink and Paper are swapped between filled and disabled button states, so an enabled button is
 * dark on light and a disabled one is light with dimmed dark text.
 */
private val Ink = Color(0xFF1B1B1B)
private val Paper = Color(0xFFFDFCF9)

@Composable
private fun PlaceBar(
    state: AppState,
    fix: Location?,
    fixAgeMs: Long?,
    nowMs: Long,
    flat: Boolean,
) {
    // Cooldown left for the currently selected size at nowMs; only exactly zero allows placing,
    // and a positive value is formatted into the label.
    val remaining = state.remainingMs(state.size, nowMs)
    // Only a fix at most five seconds old is fresh enough to place a dot.
    val fresh = fixAgeMs != null && fixAgeMs <= 5000L
    val paletteLabel = "Ouvrir le panneau de peinture"
    val paletteCloseLabel = "Fermer le panneau de peinture"
    // The chip takes its natural width, and the button's weight(1f) fills whatever width remains
    // in the 60 dp row.
    Row(
        modifier =
            Modifier.fillMaxWidth().height(60.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping only flips state.paintOpen; the panel itself is shown elsewhere from that flag.
        Surface(
            onClick = { state.paintOpen = !state.paintOpen },
            modifier =
                Modifier
                    .height(60.dp)
                    .semantics {
                        // When flat is true the chip announces the close action, otherwise the
                        // open action.
                        contentDescription = if (flat) paletteCloseLabel else paletteLabel
                    },
            shape = RoundedCornerShape(30.dp),
            color = Paper,
            shadowElevation = if (flat) 0.dp else 4.dp,
            border = if (flat) BorderStroke(1.dp, Ink.copy(alpha = 0.3f)) else null,
        ) {
            Row(
                modifier = Modifier.padding(start = 10.dp, end = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 40 dp circle filled via dotColor with a faint ring, so pale colours still show
                // against the Paper chip.
                Box(
                    modifier =
                        Modifier.size(40.dp)
                            .clip(CircleShape)
                            .background(dotColor(state.color))
                            .border(1.dp, Ink.copy(alpha = 0.25f), CircleShape),
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    state.size.label,
                    color = Ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // All five checks must pass; a null fixAgeMs makes fresh false, so the button stays
        // disabled before any fix arrives.
        val canPlace =
            state.permission == LocationPermission.PRECISE &&
                state.online &&
                !state.sending &&
                remaining == 0L &&
                fresh
        // Branches are checked in the same order as canPlace, so the label names the first
        // blocking reason. For example, with remaining at 0 and a fix 7000 ms old, it shows the
        // waiting-for-position text.
        val label =
            when {
                state.permission != LocationPermission.PRECISE -> "Position requise"
                !state.online -> "Pas de réseau"
                state.sending -> "Envoi…"
                remaining > 0 -> "Attendre ${Cooldown.format(remaining)}"
                !fresh -> "Position en attente"
                else -> "Poser une dot"
            }
        // Passes fix as it stands; the enabled state is what holds the placing rules.
        Button(
            onClick = { state.place(fix) },
            enabled = canPlace,
            modifier = Modifier.weight(1f).height(60.dp),
            shape = RoundedCornerShape(30.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = Ink,
                    contentColor = Paper,
                    disabledContainerColor = Paper,
                    disabledContentColor = Ink.copy(alpha = 0.6f),
                ),
            elevation =
                ButtonDefaults.buttonElevation(
                    defaultElevation = if (flat) 0.dp else 4.dp,
                    disabledElevation = if (flat) 0.dp else 4.dp,
                ),
            border = if (flat && !canPlace) BorderStroke(1.dp, Ink.copy(alpha = 0.3f)) else null,
        ) {
            // Shows the status label computed above, so the button text always explains why it is
            // enabled or disabled.
            Text(label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/*
 * Private composables that draw overlay UI over the map: a centred status pill and a card with a
 * message and two actions. Both share the Ink and Paper colours. Neither holds state, so the
 * caller supplies the text and decides what the card's two callbacks do.
 */
package net.mellenor.worlddot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Fixed palette for map controls and status cards: dark text on an off-white surface.
private val Ink = Color(0xFF1B1B1B)
/**
 * StatusLine also uses Paper at 0.9 alpha, so whatever is behind it shows faintly through the
 * pill.
 */
private val Paper = Color(0xFFFDFCF9)

/** Small status line on a translucent rounded background, centred horizontally. */
@Composable
private fun StatusLine(
    text: String,
) {
    // The full-width Box only centres the Text, which sizes to its content, so the pill stays as
    // narrow as its text.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Modifier order matters: clip comes before background so the fill is rounded, and padding
        // comes after background so the padding area is filled too.
        Text(
            text = text,
            color = Ink,
            fontSize = 12.sp,
            modifier =
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Paper.copy(alpha = 0.9f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}

/**
 * Shows a message card whose buttons do nothing but invoke the matching callback.
 */
@Composable
private fun PermissionCard(
    text: String,
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // shadowElevation lifts the card visually above the map content beneath it.
    Surface(shape = RoundedCornerShape(20.dp), color = Paper, shadowElevation = 4.dp) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = text, color = Ink, fontSize = 14.sp, textAlign = TextAlign.Start)
            // Arrangement.End packs both buttons against the right edge, and declaration order
            // places Allow rightmost.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onOpenSettings) { Text("Open settings") }
                TextButton(onClick = onRequestPermission) { Text("Allow") }
            }
        }
    }
}

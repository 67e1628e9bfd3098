/*
 * Draws the map screen's bottom area: a status line or a permission card, chosen from the
 * permission state, above a rounded panel that holds the panel content. A clock that ticks every
 * 250 ms is handed to the panel content as a State, together with the fix age. The panel's fill
 * and shadow animate from state.paintOpen, and its measured height goes back to the caller through
 * onPanelHeight.
 */
package net.mellenor.worlddot.ui

import android.location.Location
import android.os.SystemClock
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import net.mellenor.worlddot.location.LocationPermission
import net.mellenor.worlddot.location.LocationSource

// Bottom panel: location status line or permission request, then the sliding panel.
@Composable
private fun BottomArea(
    state: AppState,
    location: Location?,
    wheelOpen: Boolean,
    onWheelOpenChange: (Boolean) -> Unit,
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
    onPanelHeight: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Horloge d'affichage (~4 Hz) pour l'âge du fix.
    val now = produceState(initialValue = System.currentTimeMillis()) {
        // The loop runs only while BottomArea stays in composition, because produceState cancels
        // its coroutine when the composable leaves.
        while (true) { value = System.currentTimeMillis(); delay(250) }
    }
    // The age comes from comparing the fix with elapsedRealtimeNanos, and it is null when there is
    // no fix yet.
    val ageMs = location?.let { LocationSource.ageMs(it, SystemClock.elapsedRealtimeNanos()) }

    val paintOpen = state.paintOpen
    // Le panneau fond dans le papier de la carte au lieu d'ajouter son propre
    // voile translucide : ombre portée seule. Teinte animée à l'ouverture.
    val panelColor by animateColorAsState(
        if (paintOpen) Paper else Paper.copy(alpha = 0f), tween(200), label = "panneau",
    )
    val panelShadow by animateDpAsState(if (paintOpen) 8.dp else 0.dp, tween(200), label = "ombre")

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        // Ligne d'état, ou demande de permission.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 8.dp),
        ) {
            // Both APPROXIMATE and DENIED show a card with the same two callbacks, and only the
            // wording differs. Only PRECISE shows a status line.
            when (state.permission) {
                LocationPermission.PRECISE ->
                    // Palette ouverte : la ligne d'état ne s'affiche que pour un avis.
                    if (state.notice != null || !paintOpen) {
                        StatusLine(
                            when {
                                state.notice != null -> state.notice ?: ""
                                location == null -> "Recherche de votre position…"
                                else -> {
                                    // Accuracy is truncated to whole meters and floored at 1, so
                                    // 0.4 m reads ±1 m. The age uses integer division, so 2500 ms
                                    // reads 2 s, and a null age reads 0 s.
                                    val acc = location.accuracy.toInt().coerceAtLeast(1)
                                    "Position à ±$acc m · il y a ${(ageMs ?: 0L) / 1000} s"
                                }
                            },
                        )
                    }
                LocationPermission.APPROXIMATE ->
                    PermissionCard(
                        "WorldDot pose une dot à l'endroit exact où vous êtes. " +
                            "Il lui faut la position exacte, pas la position approximative.",
                        onRequestPermission,
                        onOpenSettings,
                    )
                LocationPermission.DENIED ->
                    PermissionCard(
                        "WorldDot a besoin de votre position pour poser une dot là où " +
                            "vous êtes. Sans elle, vous pouvez seulement regarder la carte.",
                        onRequestPermission,
                        onOpenSettings,
                    )
            }
        }

        // onSizeChanged reports the panel height in pixels every time it changes, not only once.
        Surface(
            modifier = Modifier.onSizeChanged { onPanelHeight(it.height) },
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            color = panelColor,
            tonalElevation = 0.dp,
            shadowElevation = panelShadow,
        ) { BottomPanelContent(paintOpen, wheelOpen, state, location, ageMs, onWheelOpenChange, now) }
    }
}

/**
 * This is the opaque color the panel fades into when the palette is open.
 */
private val Paper = Color(0xFFFDFCF9)

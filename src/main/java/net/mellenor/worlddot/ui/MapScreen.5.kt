/*
 * Lays out the map screen's bottom area as a full-width column inset from the navigation bar, with
 * an animated panel on top and the place bar beneath it. Which panel shows depends on both
 * panelOpen and paintOpen. Choices made in either panel go back through AppState or onPanelToggle.
 */
package net.mellenor.worlddot.ui

import android.location.Location
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Bottom area column: an animated panel that switches between the colour wheel and the
// paint sheet, followed by the place bar unless the colour wheel is showing.
@Composable
private fun bottomAreaColumn(
    panelOpen: Boolean,
    paintOpen: Boolean,
    colorState: State<Long>,
    onPanelToggle: (Boolean) -> Unit,
    state: AppState,
    location: Location,
    selectedAtlas: Long?,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp)
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Expands and shrinks over 200 ms. When panelOpen is false, neither panel shows, whatever
        // paintOpen holds.
        AnimatedVisibility(
            visible = panelOpen,
            enter = expandVertically(tween(200)),
            exit = shrinkVertically(tween(200)),
        ) {
            if (paintOpen) {
                // Choosing a colour stores it in state and then closes the panel. onHsvChange
                // updates state on every change without closing.
                ColorWheelPanel(
                    hex = state.color,
                    onClose = { onPanelToggle(false) },
                    onChoose = { hex ->
                        state.chooseColor(hex)
                        onPanelToggle(false)
                    },
                    onHsvChange = state::chooseColor,
                )
            } else {
                // Reads colorState.value here, so a change to that State recomposes the sheet with
                // the new atlas. Its close clears paint mode in state rather than calling
                // onPanelToggle.
                PaintSheetContent(
                    state = state,
                    atlas = colorState.value,
                    onChromeleon = { onPanelToggle(true) },
                    onClose = { state.setPaintOpen(false) },
                )
            }
        }
        // The place bar is hidden only when both flags are true. For example, panelOpen true with
        // paintOpen false still shows it below the paint sheet.
        if (
            !(panelOpen && paintOpen)
        ) {
            PlaceBar(
                state = state,
                location = location,
                selectedAtlas = selectedAtlas,
                colorAtlas = colorState.value,
                panelOpen = panelOpen,
            )
        }
    }
}

/*
 * Changes every persisted setting through the UI: colour, brush size, a custom colour slot, the
 * label and marker toggles, and road opacity. It then places a dot so a medium cooldown is
 * running. Next it throws away the view model and recreates the activity, so `AppState` has to be
 * rebuilt from stored preferences. Finally it checks each value, the running cooldown, an
 * unchanged device id, and the map label layer hidden again.
 */
package net.mellenor.worlddot

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 14: settings, custom colours and cooldowns survive the app's restart. */
@RunWith(RobolectricTestRunner::class)
class RestartJobTest : AppTest() {
    @Test
    fun settingsSurviveARestart() {
        tap("Ouvrir le panneau de peinture")
        tap("Bleu")
        click("50 m")
        // A long press on the empty slot stores the current selection; the assertion below expects
        // slot 0 to hold the same blue as the chosen colour.
        compose.onNodeWithContentDescription("Emplacement 1, vide").performSemanticsAction(SemanticsActions.OnLongClick)
        tap("Fermer le panneau")
        tap("Masquer les noms")
        tap("Masquer ma position")
        tap("Opacité des voies")
        // `SetProgress` moves the slider straight to 0.3 without a drag.
        compose.onNodeWithContentDescription("Voies").performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        // A fix must exist before `Poser une dot` can send; `until` then waits for the server's
        // reply to add the dot.
        fix()
        click("Poser une dot")
        until { state.dots.isNotEmpty() }
        // The id is read before the restart so it can be compared after it.
        val device = Prefs(app).deviceId

        // The process ends: the view model goes, and the activity starts again from Prefs.
        compose.runOnIdle { compose.activity.viewModelStore.clear() }
        // A plain recreate keeps the `ViewModel` across the configuration change; clearing the
        // store first is what forces a fresh `AppState`.
        compose.activityRule.scenario.recreate()
        with(state) {
            assertEquals(0x1E88E5, color)
            assertEquals(BrushSize.MEDIUM, size)
            assertFalse(labelsVisible)
            assertFalse(markerVisible)
            assertEquals(0.3f, roadOpacity, 1e-6f)
            assertEquals(0x1E88E5, customColors[0])
            // A positive remaining time shows the cooldown end was stored, not held only in
            // memory.
            assertTrue(remainingMs(BrushSize.MEDIUM, System.currentTimeMillis()) > 0)
        }
        assertEquals(device, Prefs(app).deviceId)
        // The map style loads again on recreate, so the hidden-labels setting must be applied to
        // the new style.
        until { visibility("place-label") == "none" }
    }
}

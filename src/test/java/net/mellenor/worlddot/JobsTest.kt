/*
 * One test a job (../shared/jobs.md), each run through MainActivity as a user runs it: taps on the
 * controls by their descriptions or texts, fixes through Robolectric's location shadow, and checks
 * of what the screen shows and what reaches the map stand-in.
 */
package net.mellenor.worlddot

import android.net.ConnectivityManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.data.DotStore
import net.mellenor.worlddot.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.LineLayer
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JobsTest : AppTest() {
    @Test
    fun startShowsTheMapScreen() {
        for (control in listOf("Masquer les noms", "Opacité des voies", "Enregistrer une image de la carte", "Masquer ma position", "Me recentrer")) {
            compose.onNodeWithContentDescription(control).assertIsDisplayed()
        }
        fix()
        shown("Position à ±8 m · il y a 0 s")
        shown("Poser une dot")
        assertTrue(style().layers.any { it.id == "worlddot-dots-20" })
    }

    @Test
    fun followMyPosition() {
        fix()
        until { geoJson("worlddot-me").contains("[2.2945000,48.8584000]") }
        val map = map()
        assertEquals(LAT, map.cameraPosition.target!!.latitude, 1e-6)
        assertTrue(map.cameraPosition.zoom >= 18.0)
        compose.runOnIdle { map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(10.0, 10.0), 18.0)) }
        tap("Me recentrer")
        until { Math.abs(map.cameraPosition.target!!.longitude - LON) < 1e-6 }
    }

    @Test
    fun seeEveryonesDots() {
        val first = neighbourDot(BrushSize.MEDIUM)
        fix()
        until { geoJson("worlddot-dots-50").contains("\"id\":${first.id}") }
        assertTrue(geoJson("worlddot-dots-50").contains("#1e88e5"))
        val later = neighbourDot(BrushSize.LARGE)
        Device.run(15_000, 1_000)
        until { geoJson("worlddot-dots-100").contains("\"id\":${later.id}") }
    }

    @Test
    fun placeADot() {
        fix()
        click("Poser une dot")
        until { state.dots.isNotEmpty() }
        val placed = state.dots.single()
        until { geoJson("worlddot-dots-20").contains("\"id\":${placed.id}") }
        assertEquals(listOf(placed), DotStore(app).loadAll())
        shown("Attendre 1:00")
        assertEquals(0L, state.remainingMs(BrushSize.MEDIUM, System.currentTimeMillis()))
        server.stop()
        compose.runOnIdle { state.chooseSize(BrushSize.MEDIUM) }
        fix()
        click("Poser une dot")
        until { state.notice != null }
        shown("Serveur injoignable")
        Device.run(6_100, 500)
        until { state.notice == null }
    }

    @Test
    fun paintPanel() {
        fix()
        tap("Ouvrir le panneau de peinture")
        compose.onAllNodesWithText("prête").assertCountEquals(3)
        tap("Bleu")
        assertEquals(0x1E88E5, state.color)
        compose.onNodeWithContentDescription("Emplacement 1, vide").performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithContentDescription("Couleur personnalisée 1").assertIsDisplayed()
        until { geoJson("worlddot-preview").contains("#1e88e5") }
        Device.run(300) // the camera inset waits for the panel's final height
        until { map().cameraPosition.padding!![3] > 0 }
        tap("Fermer le panneau")
        until { !state.paintOpen && !geoJson("worlddot-preview").contains("Feature\"") }
        tap("Ouvrir le panneau de peinture")
        compose.runOnIdle { compose.activity.onBackPressedDispatcher.onBackPressed() }
        until { !state.paintOpen }
        tap("Ouvrir le panneau de peinture")
        compose.onRoot().performTouchInput { click(Offset(width / 2f, height / 4f)) }
        until { !state.paintOpen }
    }

    @Test
    fun colourWheel() {
        tap("Ouvrir le panneau de peinture")
        tap("Roue de couleurs")
        // The wheel's top-left corner lies past the rim at 225°: full saturation, blue.
        compose.onNodeWithContentDescription("Roue : teinte et saturation").performTouchInput { click(Offset.Zero) }
        compose.onNodeWithContentDescription("Clarté").performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        click("Prendre")
        until { state.color == 0x0040FF }
        tap("Roue de couleurs")
        click("Ajouter à la palette")
        until { state.customColors[0] == 0x0040FF }
        compose.runOnIdle { (1..4).forEach { state.storeCustomColor(it, it) } }
        tap("Roue de couleurs")
        compose.onNodeWithContentDescription("Clarté").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        click("Ajouter à la palette")
        shown("Les cinq emplacements sont pris")
        click("×")
        compose.onNodeWithText("Roue de couleurs").assertDoesNotExist()
        assertEquals(0x0040FF, state.color)
    }

    @Test
    fun mapLabelsOnOff() {
        tap("Masquer les noms")
        until { visibility("place-label") == "none" }
        assertFalse(Prefs(app).labelsVisible)
        tap("Afficher les noms")
        until { visibility("place-label") == "visible" }
    }

    @Test
    fun roadOpacity() {
        tap("Opacité des voies")
        shown("50 %")
        compose.onNodeWithContentDescription("Voies").performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        shown("25 %")
        until { style().getLayer("road-minor")!!.let { (it as LineLayer).lineOpacity.value } == 0.2f }
        assertEquals(0.25f, Prefs(app).roadOpacity)
    }

    @Test
    fun myPositionMarkerOnOff() {
        tap("Masquer ma position")
        until { visibility("worlddot-me") == "none" && visibility("worlddot-me-halo") == "none" }
        assertFalse(Prefs(app).markerVisible)
        tap("Afficher ma position")
        until { visibility("worlddot-me") == "visible" }
        tap("Enregistrer une image de la carte")
        until { visibility("worlddot-me") == "none" }
    }

    @Test
    fun saveAnImageOfTheMap() {
        tap("Enregistrer une image de la carte")
        click("Carré")
        click("Enregistrer")
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Image enregistrée dans Images/WorldDot", ShadowToast.getTextOfLatestToast())
        until { !state.captureOpen }
        tap("Enregistrer une image de la carte")
        click("Annuler")
        until { !state.captureOpen }
    }

    @Test
    fun onlineFlag() {
        fix()
        // The first syncs end before the network goes; a sync asked for during one is dropped.
        until { map().cameraPosition.zoom >= 18.0 }
        Device.run(2_000)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        compose.runOnIdle { shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) } }
        shown("Pas de réseau")
        val missed = neighbourDot()
        compose.runOnIdle { shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) } }
        until { state.dots.any { it.id == missed.id } }
    }
}

package net.mellenor.worlddot

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun startShowsTheMapScreen() {
        for (control in listOf("Masquer les noms", "Opacité des voies", "Enregistrer une image de la carte", "Masquer ma position", "Me recentrer")) {
            compose.onNodeWithContentDescription(control).assertIsDisplayed()
        }
        fix()
        compose.onNodeWithText("Position à ±8 m", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Poser une dot").assertIsDisplayed()
        assertTrue(style().layers.any { it.id == "worlddot-dots-20" })
    }
}

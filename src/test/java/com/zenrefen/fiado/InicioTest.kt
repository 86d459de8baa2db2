/*
 * Checks that the app opens on the client list and saves a screenshot of the first screen. It then
 * uses the drawer's Clientes entry to return to the list, once from a client's detail and once
 * from Ajustes. Native graphics mode lets drawing the decor view produce real pixels in the
 * bitmap.
 */
package com.zenrefen.fiado

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsDisplayed
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class InicioTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun arrancaEnClientes() {
        rule.onNodeWithText("Total por cobrar").assertIsDisplayed()
        val view = rule.activity.window.decorView
        // The bitmap matches the decor view's size, and drawing into it happens on the UI thread.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The output folder comes from the screenshot.dir system property and defaults to
        // "target".
        val out = File(System.getProperty("screenshot.dir", "target"), "inicio.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A PNG larger than 1000 bytes is taken as a sign that the capture holds more than an
        // empty image.
        assertTrue(out.length() > 1000)

        // "Clientes" in the drawer goes back to the list, from a client's detail and from Ajustes.
        rule.nuevoCliente("Ana")
        rule.abrir("Ana")
        rule.irA("Clientes")
        rule.esperar("Total por cobrar")
        // Ajustes is opened through its content description rather than the drawer.
        rule.onNodeWithContentDescription("Ajustes").performClick()
        rule.esperar("Nombre del negocio")
        rule.irA("Clientes")
        rule.esperar("Total por cobrar")
    }
}

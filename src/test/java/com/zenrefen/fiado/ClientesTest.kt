/*
 * Adds a client through the list screen's dialog and then narrows the list by search text and by
 * category chip. Ana is typed in with a phone number and no movements. Beto is added through the
 * view model with a 500 Fía charge, so he is the only client in Fía and nobody is in Préstamo.
 */
package com.zenrefen.fiado

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zenrefen.fiado.data.Categoria
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp") // a wider window freezes dialogs with text fields under Robolectric
class ClientesTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun agregaUnClienteYLoEncuentraPorBusquedaYCategoria() {
        rule.esperar("Sin clientes todavía")
        rule.onNodeWithContentDescription("Agregar cliente").performClick()
        // Guardar starts disabled with an empty name and stays disabled when the name is only
        // spaces.
        rule.onNodeWithText("Guardar").assertIsNotEnabled()
        rule.escribir("Nombre", "   ")
        rule.onNodeWithText("Guardar").assertIsNotEnabled()
        rule.onNodeWithText("Nombre").performTextReplacement("Ana Pérez")
        rule.escribir("Teléfono", "8095551234")
        rule.tocar("Guardar")
        rule.esperar("Ana Pérez")
        rule.nuevoCliente("Beto", Categoria.FIADO, 500.0)

        val buscar = rule.onNode(hasSetTextAction()) // the search field, the only one outside the dialog
        // "555" appears only in Ana's phone, so this shows that search matches phone numbers as
        // well as names.
        buscar.performTextInput("555")
        rule.esperarSin("Beto")
        rule.onNodeWithText("Ana Pérez").assertExists()
        // The lowercase "bet" still finds "Beto", so name matching ignores case.
        buscar.performTextReplacement("bet")
        rule.esperarSin("Ana Pérez")
        rule.onNodeWithText("Beto").assertExists()
        buscar.performTextReplacement("zz")
        rule.esperar("Sin resultados")
        // The search is cleared first so that only the category chip decides what is shown below.
        buscar.performTextClearance()

        // Ana has no movement in any category, so the Fía chip leaves only Beto, and Préstamo
        // leaves nobody.
        rule.onNode(hasText("Fía") and isSelectable()).performClick()
        rule.esperarSin("Ana Pérez")
        rule.onNodeWithText("Beto").assertExists()
        rule.onNode(hasText("Préstamo") and isSelectable()).performClick()
        rule.esperar("Sin resultados")
        rule.onNode(hasText("Todos") and isSelectable()).performClick()
        rule.esperar("Ana Pérez"); rule.esperar("Beto")
    }
}

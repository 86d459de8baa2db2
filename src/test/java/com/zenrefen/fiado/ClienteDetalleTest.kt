/*
 * Drives the client detail screen of MainActivity under Robolectric the way a user would: charges,
 * payments, a credit limit, an Empeño with its prenda, and editing and deleting the client. In
 * each test the Entorno rule resets the database before the activity rule launches the screen.
 * Clients are added through the view model with nuevoCliente, and the detail is opened with abrir.
 * After that every step taps, types and waits on visible text using the shared helpers, which poll
 * for up to 10 seconds while idling the main looper.
 */
package com.zenrefen.fiado

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zenrefen.fiado.data.Categoria
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp") // a wider window freezes dialogs with text fields under Robolectric
class ClienteDetalleTest {
    /**
     * Order 0 makes the database reset and the server property run before the order 1 rule
     * launches MainActivity; with the order swapped, the activity would open the database left
     * from the previous test.
     */
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A 500 charge followed by a 200 payment must leave a balance of 500 − 200 = 300, and the
     * charge must still be listed next to the payment.
     */
    @Test fun cargoYAbonoDejanSaldoYMovimientos() {
        rule.nuevoCliente("Ana")
        rule.abrir("Ana")
        rule.onNodeWithContentDescription("Cargar").performClick()
        rule.escribir("Monto", "500")
        rule.tocar("Guardar")
        rule.esperar("Cargo · Fía")
        rule.onNodeWithContentDescription("Abonar").performClick()
        // The Abonar dialog must already have the Fía category chosen; its chip is matched as a
        // selectable node whose text includes the 500.00 owed in that category.
        rule.onNode(isSelectable() and hasText("Fía") and hasText("500.00", substring = true)).assertIsSelected()
        rule.escribir("Monto", "200")
        rule.tocar("Guardar")
        rule.esperar("Abono · Fía")
        rule.esperar("300.00")
        rule.onNodeWithText("Cargo · Fía", substring = true).assertExists()
    }

    /**
     * The limit is set to 500 and then a 500 Empeño is charged, so the balance equals the limit;
     * the warning must be absent at 0 and present after the charge.
     */
    @Test fun limitePasadoYEmpenoConSuPrenda() {
        rule.nuevoCliente("Ana")
        rule.abrir("Ana")
        rule.onNodeWithText("Sin límite", substring = true).performClick()
        // onNode fails when more than one node matches, so this relies on the limit field being
        // the only editable node while its dialog is open.
        rule.onNode(hasSetTextAction()).performTextReplacement("500")
        rule.tocar("Guardar")
        rule.esperar("Límite: RD$500.00")
        assertFalse(rule.hay("pasado"))

        rule.onNodeWithContentDescription("Cargar").performClick()
        rule.onNode(hasText("Empeño") and isSelectable()).performClick()
        rule.escribir("Monto", "500")
        rule.onNodeWithText("Guardar").assertIsNotEnabled() // an Empeño needs its prenda
        rule.escribir("Prenda", "Anillo de oro")
        rule.escribir("Valor de la prenda", "2000")
        rule.escribir("Fecha límite (dd/mm/aaaa)", "31/02/2030")
        rule.onNodeWithText("Guardar").assertIsNotEnabled() // no such date
        // Replacing the text swaps out the invalid date; escribir would append to it.
        rule.onNodeWithText("Fecha límite (dd/mm/aaaa)").performTextReplacement("31/12/2030")
        rule.onNodeWithText("Guardar").assertIsEnabled().performClick()

        rule.esperar("⚠ pasado")
        rule.esperar("Anillo de oro")
        // Amounts show a thousands separator and two decimals, so a prenda value of 2000 reads
        // "RD$2,000.00".
        listOf("Valor: RD$2,000.00", "Adelantado: RD$500.00", "Fecha límite: 31/12/2030").forEach {
            rule.onNodeWithText(it).assertExists()
        }
    }

    /**
     * Luis owes 300 and Ana 1050, a total of 1350; deleting Ana must bring the headline total down
     * to 300.
     */
    @Test fun editaYEliminaElCliente() {
        rule.nuevoCliente("Luis", Categoria.FIADO, 300.0)
        rule.nuevoCliente("Ana", Categoria.FIADO, 1050.0)
        rule.abrir("Ana")
        rule.onNodeWithContentDescription("Más").performClick()
        rule.tocar("Editar")
        rule.onNodeWithText("Nombre").performTextReplacement("Ana María")
        rule.escribir("Teléfono", "8091112222")
        rule.tocar("Guardar")
        rule.esperar("Ana María")
        rule.esperar("8091112222")

        rule.onNodeWithContentDescription("Más").performClick()
        rule.tocar("Eliminar")
        rule.esperar("¿Eliminar a Ana María?")
        // onNodeWithText needs exactly one match, so this relies on the menu having closed,
        // leaving only the confirmation dialog's button.
        rule.tocar("Eliminar")
        rule.esperarSin("Ana María")
        rule.titular("Total por cobrar", "300.00") // her debt goes with her
    }
}

/*
 * Checks the installment plan of a loan: a 1000 Préstamo at 10 % split into 2 cuotas. Marking a
 * cuota as paid lowers the saved balance, unmarking it restores the balance, and a mora can be
 * added to a cuota. Balances are read straight from the view model rather than from the screen.
 */
package com.zenrefen.fiado

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenrefen.fiado.data.Categoria
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp") // a wider window freezes dialogs with text fields under Robolectric
class CuotasTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 10 seconds, taking the first value of the client's balance flow each time,
     * until it equals the expected value exactly.
     */
    private fun saldoEs(id: Long, valor: Double) =
        rule.waitUntil(10_000) { runBlocking { rule.vm.saldoCliente(id).first() } == valor }

    @Test fun planDeCuotasPagaDesmarcaYCobraMora() {
        // The rate is set before the client exists so that the cuotas dialog pre-fills "10" in its
        // interest field.
        rule.vm.setTasaPrestamo(10.0)
        val id = rule.nuevoCliente("Ana", Categoria.PRESTAMO, 1000.0)
        rule.abrir("Ana")
        // A loan alone is not paid with Abonar but through its cuotas.
        rule.onNodeWithContentDescription("Abonar").performClick()
        rule.esperar("se paga por cuotas")
        rule.tocar("Entendido")

        rule.tocar("Crear cuotas")
        rule.onNodeWithText("Monto prestado").assert(hasText("1000"))
        rule.onNodeWithText("Interés (%)").assert(hasText("10"))
        rule.escribir("Número de cuotas", "2")
        rule.tocar("Guardar")
        // 1000 plus 10 % interest gives a total of 1100; split into 2 cuotas, each is 550.
        rule.esperar("Total RD$1,100.00 · 2 × RD$550.00")
        rule.onNodeWithText("Préstamo de RD$1,000.00 al 10 %").performClick()

        rule.esperar("Cuota #2")
        rule.onAllNodesWithText("Marcar pagada")[0].performClick()
        rule.esperar("Pagada el")
        // Paying one cuota of 550 takes the 1000 balance down to 450.
        saldoEs(id, 450.0)
        rule.tocar("Desmarcar")
        rule.esperarSin("Pagada el")
        saldoEs(id, 1000.0)

        // Index 1 is the second "Agregar mora" button on the screen.
        rule.onAllNodesWithText("Agregar mora")[1].performClick()
        rule.escribir("Monto de la mora", "50")
        rule.tocar("Guardar")
        rule.esperar("Mora: RD$50.00")
    }
}

/*
 * Deletes movements from a client's history and checks that the balance follows. Ana gets a 500
 * charge and a 200 payment with a note, both added through the view model. Removing the payment
 * brings the stored balance back to 500, and removing the last movement empties the list.
 */
package com.zenrefen.fiado

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenrefen.fiado.data.Categoria
import com.zenrefen.fiado.data.TipoMovimiento
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp") // a wider window freezes dialogs with text fields under Robolectric
class MovimientosTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun eliminaUnMovimiento() {
        // With the 200 payment the balance is 300, and deleting the payment must raise it back to
        // 500.
        val id = rule.nuevoCliente("Ana", Categoria.FIADO, 500.0)
        rule.vm.addMovimiento(id, TipoMovimiento.ABONO, Categoria.FIADO, 200.0, "pago parcial")
        rule.abrir("Ana")
        rule.esperar("Abono · Fía")
        rule.tocar("Movimientos")
        rule.esperar("pago parcial")
        rule.onAllNodesWithContentDescription("Eliminar movimiento")[0].performClick() // newest first
        rule.esperarSin("pago parcial")
        rule.onNodeWithText("Cargo · Fía").assertExists()
        // The balance is read from the view model's flow rather than the screen, and polled until
        // it equals 500.
        rule.waitUntil(10_000) { runBlocking { rule.vm.saldoCliente(id).first() } == 500.0 }
        // Only the charge is left at this point, so the single-node lookup by content description
        // finds exactly one button.
        rule.onNodeWithContentDescription("Eliminar movimiento").performClick()
        rule.esperar("Sin movimientos")
    }
}

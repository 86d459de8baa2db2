/*
 * Robolectric Compose tests of the cash box. They check adding and switching cashiers, opening a
 * box and closing it with an expected amount and a difference, and refusal while another box is
 * open. They also check that a deleted closure stays gone after restore and sync, and that the
 * month report groups closures by cashier. Data is mostly set up through the view model, the
 * screens are checked through the UI, and valor polls until a lookup returns something.
 */
package com.zenrefen.fiado

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.zenrefen.fiado.data.Categoria
import com.zenrefen.fiado.data.TipoMovimiento
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Repeats f through hasta until it returns non-null, then returns that last value.
 */
private fun <T : Any> ComposeTestRule.valor(f: () -> T?): T {
    var r: T? = null
    hasta { r = f(); r != null }
    return r!!
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class CajaTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Adds a cashier and returns the first cashier id in the database once one is there.
     */
    private fun cajero(): String {
        rule.vm.addCajero("Luis")
        return rule.valor { runBlocking { rule.vm.dao.listCajeros() }.firstOrNull()?.id }
    }

    /** Una caja de Luis con fondo 1000, cerrada con 990 y una nota. */
    private fun cajaCerrada() {
        val id = cajero()
        runBlocking { rule.vm.abrirCaja(id, 1000.0); rule.vm.cerrarCaja(990.0, "faltó") }
    }

    /**
     * Opening a box is disabled while no cashier exists. The PIN "12a3456789" is stored as
     * "123456": the letter is dropped and six digits are kept. The toggle then switches the
     * cashier between Activo and Inactivo.
     */
    @Test fun cajeroSeAgregaYSeActiva() {
        rule.irA("Caja")
        rule.onNodeWithText("Abrir Caja").assertIsNotEnabled()
        rule.irA("Ajustes")
        rule.onNodeWithText("Cajeros").performScrollTo().performClick()
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("Nombre").performTextInput("Luis")
        rule.onNodeWithText("PIN (opcional)").performTextInput("12a3456789")
        rule.onNodeWithText("Agregar").performClick()
        rule.esperar("Activo")
        assertEquals("123456", runBlocking { rule.vm.dao.listCajeros() }.single().pin)
        rule.onNode(isToggleable()).performClick()
        rule.esperar("Inactivo")
        rule.onNode(isToggleable()).assertIsOff().performClick()
        rule.esperar("Activo")
        rule.onNode(isToggleable()).assertIsOn()
    }

    /**
     * Worked case: a float of 1000, a 300 payment in and a 50 expense out make a cash flow of 250,
     * so the expected amount is 1250. Counting 1240 gives a difference of -10.
     */
    @Test fun cajaAbreYCierraConElEsperado() {
        val luis = cajero()
        rule.irA("Caja")
        rule.hasta { runCatching { rule.onNodeWithText("Abrir Caja").assertIsEnabled() }.isSuccess }
        rule.onNodeWithText("Abrir Caja").performClick()
        rule.onNodeWithText("Fondo inicial (RD\$)").performTextInput("1000")
        rule.onNodeWithText("Abrir").performClick()
        rule.esperar("Caja Activa")
        rule.onNodeWithText("Abrir Caja").assertDoesNotExist()

        val cli = rule.nuevoCliente("Ana")
        rule.vm.addMovimiento(cli, TipoMovimiento.ABONO, Categoria.FIADO, 300.0, null)
        rule.vm.addGasto(50.0, "otro")
        rule.hasta { runBlocking { rule.vm.flujoEfectivoActual(0) } == 250.0 }

        rule.onNodeWithText("Cerrar Caja").performClick()
        rule.esperar("Esperado: RD\$1,250.00")
        rule.onNodeWithText("Conteo físico (RD\$)").performTextInput("1240")
        rule.esperar("Diferencia: RD\$-10.00")
        // Two nodes read "Cerrar Caja", so the one inside the dialog is picked by its dialog
        // ancestor.
        rule.onNode(hasText("Cerrar Caja") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        rule.esperar("Dif: RD\$-10.00")

        // A box opened meanwhile (another hand) makes the dialog's opening refused, and it says so.
        rule.onNodeWithText("Abrir Caja").performClick()
        rule.onNodeWithText("Fondo inicial (RD\$)").performTextInput("500")
        // A box is opened through the view model while the dialog is still up, so the dialog's own
        // Abrir must be refused.
        runBlocking { rule.vm.abrirCaja(luis, 0.0) }
        rule.onNodeWithText("Abrir").performClick()
        rule.esperar("Ya hay una caja abierta")
    }

    /**
     * Deletes a closed box through the UI and its confirmation dialog. The server backup must lose
     * it, and a restore plus a remote sync must not bring it back.
     */
    @Test fun cierreSeBorraYNoVuelveAlRestaurar() {
        rule.vm.crearCuentaNube { _, _ -> }
        val token = rule.valor { rule.vm.cuentaToken.value }
        cajaCerrada()
        rule.irA("Caja")
        rule.esperar("Dif: RD\$-10.00")
        rule.onNodeWithText("Borrar").performClick()
        rule.onNode(hasText("Borrar") and hasAnyAncestor(isDialog())).performClick()
        rule.hasta { rule.onAllNodesWithText("Dif:", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals(0, runBlocking { rule.vm.dao.listCajas() }.size)
        // The == false check needs a backup that exists and no longer holds the closure's note; a
        // null keeps the loop waiting.
        rule.hasta { runBlocking { Api.bajarSync(token) }?.contains("faltó") == false }
        runBlocking { rule.vm.restaurarAuto(); rule.vm.sincronizarCajaRemota() }
        assertEquals(0, runBlocking { rule.vm.dao.listCajas() }.size)
    }

    @Test fun reporteDelMesPorCajero() {
        cajaCerrada()
        rule.irA("Caja")
        // Leaving out selectable nodes picks the report button over a selectable item with the
        // same text.
        rule.onNode(hasText("Reporte") and !isSelectable()).performClick()
        rule.esperar("Cuadres: 1")
        rule.onNodeWithText("Luis").assertExists()
        rule.onNodeWithText("Total fondos: RD\$1,000.00").assertExists()
        rule.onNodeWithText("Total conteo: RD\$990.00").assertExists()
        rule.onNodeWithText("Total diferencia: RD\$-10.00").assertExists()
        rule.onNodeWithText("Nota: faltó").assertExists()
    }
}

/*
 * Covers the debtor report, the monthly balance, and the Empeños and Préstamos screens in a narrow
 * window. Most tests seed data straight through the view model, reach a screen through the drawer
 * with irA, and wait for labelled rows with fila. The report test also follows the CSV share
 * through Robolectric's record of started activities and reads back the file it points to. The
 * Empeños tests go through the new-empeño dialog, checking when Guardar is enabled, what gets
 * stored, and that tapping an entry opens its client.
 */
package com.zenrefen.fiado

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zenrefen.fiado.data.Categoria
import com.zenrefen.fiado.data.TipoMovimiento.ABONO
import com.zenrefen.fiado.data.TipoMovimiento.FIADO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Reporte de deudores, balance, empeños y préstamos. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h700dp")
class DeudoresTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Carla has no movements and must not be listed; Ana's 300 Fía and Beto's 150 Préstamo add up
     * to 450 across categories.
     */
    @Test fun reporteListaDeudoresYComparteCsv() {
        val ana = rule.nuevoCliente("Ana"); val beto = rule.nuevoCliente("Beto"); rule.nuevoCliente("Carla")
        rule.vm.addMovimiento(ana, FIADO, Categoria.FIADO, 300.0, null)
        rule.vm.addMovimiento(beto, FIADO, Categoria.PRESTAMO, 150.0, null)
        rule.irA("Reporte")
        rule.fila("Total por cobrar", "450.00")
        rule.onNodeWithText("2 clientes deben").assertExists()
        rule.onNodeWithText("Ana").assertExists(); rule.onNodeWithText("Beto").assertExists()
        rule.onNodeWithText("Carla").assertDoesNotExist()

        rule.onNodeWithContentDescription("Compartir CSV").performClick()
        val app = shadowOf(rule.activity.application)
        // Sharing starts the chooser asynchronously, so the test polls the shadow application
        // before taking the recorded intent with nextStartedActivity.
        rule.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real send intent in EXTRA_INTENT, and that intent's EXTRA_STREAM
        // Uri is read back through the content resolver.
        val envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", envio.type)
        val uri = envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val csv = rule.activity.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        // The header is followed by one row per debtor: a quoted name, an empty quoted phone, an
        // empty limit because none was set, and the balance printed as a Double, such as 300.0.
        assertEquals("Cliente,Telefono,Limite,Saldo\n\"Ana\",\"\",,300.0\n\"Beto\",\"\",,150.0\n", csv)
    }

    /**
     * A 500 charge and a 120 payment this month leave 500 − 120 = 380 to collect, and the purchase
     * and expense show up in their own monthly rows.
     */
    @Test fun balanceMuestraLasSumasDelMes() {
        val ana = rule.nuevoCliente("Ana")
        rule.vm.addMovimiento(ana, FIADO, Categoria.FIADO, 500.0, null)
        rule.vm.addMovimiento(ana, ABONO, Categoria.FIADO, 120.0, null)
        rule.vm.addCompra(75.0)
        rule.vm.addGasto(40.0, "luz")
        rule.irA("Balance")
        rule.fila("Por cobrar", "380.00"); rule.fila("Cobrado este mes", "120.00"); rule.fila("Fiado este mes", "500.00")
        rule.fila("Compras del mes", "75.00"); rule.fila("Gastos del mes", "40.00")
    }

    @Test fun empenoDesdeElDialogoApareceYAbreSuCliente() {
        val ana = rule.nuevoCliente("Ana")
        rule.irA("Empeños")
        rule.onNodeWithContentDescription("Nuevo empeño").performClick()
        rule.onNodeWithTag("elegirCliente", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Ana").performClick()
        rule.onNodeWithText("Monto prestado").performTextInput("200")
        rule.onNodeWithText("Prenda").performTextInput("Reloj")
        rule.onNodeWithText("Valor de la prenda").performTextInput("450")
        rule.onNodeWithText("Guardar").performClick()
        rule.esperar("Reloj · Valor")
        rule.fila("Total en empeños", "200.00")
        // The only stored empeño is read from the view model's flow. Its deadline is expected to
        // lie in the future even though no date was typed in the dialog.
        val e = runBlocking { rule.vm.empenos.first() }.single()
        assertEquals(listOf(ana, 200.0, 450.0), listOf(e.clienteId, e.monto, e.valorPrenda))
        assertTrue(e.fechaLimite!! > System.currentTimeMillis())
        rule.onNodeWithText("Ana").performClick()
        rule.esperar("Saldo pendiente")
    }

    /**
     * Guardar needs both a client and a positive amount: it stays off with 200 and no client,
     * turns on once Ana is chosen, and turns off again at 0.
     */
    @Test fun empenoSinClienteOSinMontoNoSeGuarda() {
        rule.nuevoCliente("Ana")
        rule.irA("Empeños")
        rule.onNodeWithContentDescription("Nuevo empeño").performClick()
        val guardar = rule.onNodeWithText("Guardar")
        guardar.assertIsNotEnabled()
        rule.onNodeWithText("Monto prestado").performTextInput("200")
        guardar.assertIsNotEnabled()
        rule.onNodeWithTag("elegirCliente", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Ana").performClick()
        guardar.assertIsEnabled()
        rule.onNodeWithText("Monto prestado").performTextReplacement("0")
        guardar.assertIsNotEnabled()
    }

    /**
     * Only Préstamo charges count here, so Ana's 800 is the total and Beto's 90 Fía charge keeps
     * him off the list.
     */
    @Test fun prestamoApareceEnPrestamosYAbreSuCliente() {
        val ana = rule.nuevoCliente("Ana"); val beto = rule.nuevoCliente("Beto")
        rule.vm.addMovimiento(ana, FIADO, Categoria.PRESTAMO, 800.0, null)
        rule.vm.addMovimiento(beto, FIADO, Categoria.FIADO, 90.0, null)
        rule.irA("Préstamos")
        rule.fila("Total prestado", "800.00")
        rule.onNodeWithText("Beto").assertDoesNotExist()
        rule.onNodeWithText("Ana").performClick()
        rule.esperar("Saldo pendiente")
    }
}

/*
 * Drives FiadoViewModel under Robolectric. Its write methods return a Job, and esperar runs each
 * one to completion; the tests then read the DAO or the view model's flows directly. The tests
 * cover input trimming, pawn fields, flat-interest instalment plans, the rules for opening and
 * closing the cash drawer, a JSON export/import round trip, and plan expiry read from shared
 * preferences.
 */
package com.zenrefen.fiado.ui

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zenrefen.fiado.Entorno
import com.zenrefen.fiado.Plan
import com.zenrefen.fiado.data.Categoria
import com.zenrefen.fiado.data.TipoMovimiento
import com.zenrefen.fiado.data.FiadoDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FiadoViewModelTest {
    @get:Rule val entorno = Entorno()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * It is built on first access, so a test that never touches vm creates no instance here.
     */
    private val vm by lazy { FiadoViewModel(app) }

    /** Runs the main looper until the view model's coroutine ends. */
    private fun Job.esperar() {
        val fin = System.currentTimeMillis() + 10_000
        // Work posted to the main looper runs only when the looper is idled. The looper is idled
        // every 5 ms until the job finishes or 10 seconds pass, and on timeout assertTrue fails
        // the test.
        while (!isCompleted && System.currentTimeMillis() < fin) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        assertTrue(isCompleted)
    }

    /**
     * The lookup matches the exact name, so it relies on the view model having trimmed what it
     * stored.
     */
    private fun clienteId(nombre: String) = runBlocking { vm.dao.todosClientes().first { it.nombre == nombre }.id }

    @Test fun cargoYAbonoDanElSaldo() {
        // Name and phone come in padded. The test expects "Ana" to be stored and the blank phone
        // to be stored as null.
        vm.addCliente(" Ana ", " ", 500.0).esperar()
        val id = clienteId("Ana")
        vm.addMovimiento(id, TipoMovimiento.FIADO, Categoria.FIADO, 400.0, "pan").esperar()
        vm.addMovimiento(id, TipoMovimiento.ABONO, Categoria.FIADO, 150.0, null).esperar()
        val c = runBlocking { vm.clientes.first().single() }
        // 400 charged minus 150 paid gives a balance of 250.
        assertEquals(250.0, c.saldo, 0.0)
        assertNull(c.telefono)
    }

    @Test fun empenoGuardaPrendaSoloEnUnCargoDeEmpeno() {
        vm.addCliente("Ana", null, null).esperar()
        val id = clienteId("Ana")
        vm.addMovimiento(id, TipoMovimiento.FIADO, Categoria.EMPENO, 300.0, null, "Anillo", 900.0, 5_000).esperar()
        // The payment passes the same item, value and date as the charge, but only the EMPENO
        // charge keeps them. On the payment all three are stored as null.
        vm.addMovimiento(id, TipoMovimiento.ABONO, Categoria.EMPENO, 100.0, null, "Anillo", 900.0, 5_000).esperar()
        assertEquals(listOf("Anillo"), runBlocking { vm.empenos.first() }.map { it.prenda })
        val abono = runBlocking { vm.dao.todosMovimientos() }.single { it.tipo == TipoMovimiento.ABONO }
        assertEquals(listOf(null, null, null), listOf(abono.prenda, abono.valorPrenda, abono.fechaLimite))
    }

    @Test fun planDeCuotasConInteresPlanoYUnPeriodoEntreCuotas() {
        vm.addCliente("Ana", null, null).esperar()
        // 1000 at 10% flat interest gives 1100, split into 4 instalments of 275, each due one week
        // after the previous one.
        vm.crearPlanCuotas(clienteId("Ana"), 1000.0, 10.0, 4, FrecuenciaCuota.SEMANAL).esperar()
        val plan = runBlocking { vm.dao.todosPlanes().single() }
        assertEquals(1100.0, plan.totalConInteres, 0.0)
        val cuotas = runBlocking { vm.cuotasPorPlan(plan.id).first() }
        assertEquals(listOf(275.0, 275.0, 275.0, 275.0), cuotas.map { it.monto })
        val semana = 7L * 24 * 3600_000
        assertEquals(List(3) { semana }, cuotas.zipWithNext { a, b -> b.fechaVencimiento - a.fechaVencimiento })
    }

    @Test fun abrirCajaRechazaEnOrdenYCerrarCuadraElTurno() = runBlocking {
        // The unknown cashier is rejected before the float is checked.
        assertEquals("Cajero no existe", vm.abrirCaja("nadie", 100.0))
        vm.addCajero("Luisa", "").esperar()
        val cajero = vm.dao.listCajeros().single()
        // A blank PIN is stored as null.
        assertNull(cajero.pin)
        assertEquals("Fondo inválido", vm.abrirCaja(cajero.id, -1.0))
        assertNull(vm.abrirCaja(cajero.id, 1000.0))
        // With a shift already open, this check wins even over an unknown cashier and a negative
        // float.
        assertEquals("Ya hay una caja abierta", vm.abrirCaja("nadie", -1.0))

        vm.addCliente("Ana", null, null).esperar()
        vm.addMovimiento(clienteId("Ana"), TipoMovimiento.ABONO, Categoria.FIADO, 300.0, null).esperar()
        vm.addGasto(50.0, " luz ", null).esperar()
        // An expense of zero is not stored; only the first expense is listed below.
        vm.addGasto(0.0, "luz", null).esperar()
        // Expected cash is the 1000 float + 300 payment − 50 expense = 1250. The count of 1240
        // leaves a difference of −10.
        val cerrada = vm.cerrarCaja(1240.0, " ")!!
        assertEquals(listOf(1250.0, -10.0), listOf(cerrada.esperado, cerrada.diferencia))
        // The category " luz " is trimmed and upper-cased to "LUZ".
        assertEquals(listOf("LUZ"), vm.dao.listGastos().map { it.categoria })
        assertNull(vm.dao.cajaActiva().first())
        // With no open shift, closing returns null.
        assertNull(vm.cerrarCaja(10.0, null))
    }

    @Test fun exportarEImportarDevuelvenTodo() = runBlocking {
        vm.addCliente("Ana", "555", 800.0).esperar()
        val id = clienteId("Ana")
        vm.addMovimiento(id, TipoMovimiento.FIADO, Categoria.PRESTAMO, 1000.0, "préstamo").esperar()
        vm.crearPlanCuotas(id, 1000.0, 20.0, 2, FrecuenciaCuota.MENSUAL).esperar()
        vm.addCajero("Luisa", "1234").esperar()
        vm.abrirCaja(vm.dao.listCajeros().single().id, 500.0)
        vm.addCompra(120.0, "harina").esperar()
        val json = vm.exportarJson()

        // Room refuses clearAllTables on the main thread, so it runs on IO. This empties the
        // database that FiadoDatabase.get returns.
        withContext(Dispatchers.IO) { FiadoDatabase.get(app).clearAllTables() }
        assertTrue(vm.importarJson(json))
        val c = vm.dao.todosClientes().single()
        assertEquals(listOf("Ana", "555"), listOf(c.nombre, c.telefono))
        // Only the 1000 PRESTAMO movement comes back, linked to the re-imported client's id.
        assertEquals(listOf(c.id to 1000.0), vm.dao.todosMovimientos().map { it.clienteId to it.monto })
        val plan = vm.dao.todosPlanes().single()
        assertEquals(c.id, plan.clienteId)
        assertEquals(2, vm.cuotasPorPlan(plan.id).first().size)
        assertEquals("Luisa", vm.dao.cajaActiva().first()!!.cajero.nombre)
        assertEquals(listOf("harina"), vm.dao.listCompras().map { it.nota })
        // An empty JSON object lacks the exported data, so the import reports false.
        assertEquals(false, vm.importarJson("{}"))
    }

    @Test fun planPagadoVencidoPasaAGratisTrasUnaHoraDeGracia() {
        val prefs = app.getSharedPreferences("ajustes", Context.MODE_PRIVATE)
        val ahora = System.currentTimeMillis()
        // Expired 30 minutes ago is still within the one-hour grace, so the plan stays PREMIUM. At
        // two hours past expiry it drops to GRATIS and the preference is rewritten.
        prefs.edit().putString("plan", "PREMIUM").putLong("plan_vence_ms", ahora - 30 * 60_000).commit()
        // A fresh view model is built for each preference state.
        assertEquals(Plan.PREMIUM, FiadoViewModel(app).plan.value)
        prefs.edit().putLong("plan_vence_ms", ahora - 2 * 3600_000).commit()
        assertEquals(Plan.GRATIS, FiadoViewModel(app).plan.value)
        assertEquals("GRATIS", prefs.getString("plan", null))
    }
}

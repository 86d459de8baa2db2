/*
 * Exercises the Room DAO against an in-memory FiadoDatabase that is built when the test object is
 * created and closed after each test, so each test starts from empty tables. The helpers insert
 * clients and movements with defaults. Each test then reads back aggregated balances, pawns,
 * cash-drawer shifts or instalments, and the last one reads a file-backed database migrated from
 * schema version 1. Flows are read once with first() inside runBlocking.
 */
package com.zenrefen.fiado.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.zenrefen.fiado.Entorno
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FiadoDaoTest {
    @get:Rule val entorno = Entorno()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * allowMainThreadQueries lets DAO calls that block run directly on the test thread that
     * runBlocking uses.
     */
    private val db = Room.inMemoryDatabaseBuilder(ctx, FiadoDatabase::class.java).allowMainThreadQueries().build()
    private val dao = db.dao()

    @After fun cerrar() = db.close()

    private suspend fun cliente(nombre: String) = dao.insertCliente(Cliente(nombre = nombre))
    /**
     * By default a movement is in the FIADO category, dated 1000, with no note and no shift, so
     * each test spells out only the values it checks.
     */
    private suspend fun mov(id: Long, tipo: TipoMovimiento, monto: Double, cat: Categoria = Categoria.FIADO, nota: String? = null, cajaId: String? = null, fecha: Long = 1_000) =
        dao.insertMovimiento(Movimiento(clienteId = id, tipo = tipo, categoria = cat, monto = monto, nota = nota, cajaId = cajaId, fecha = fecha))

    @Test fun saldosCuentanFiadoMenosAbonoPorClienteYCategoria() = runBlocking {
        val ana = cliente("Ana")
        val beto = cliente("Beto")
        mov(ana, TipoMovimiento.FIADO, 100.0)
        mov(ana, TipoMovimiento.FIADO, 50.0, Categoria.PRESTAMO)
        mov(ana, TipoMovimiento.ABONO, 30.0)
        mov(beto, TipoMovimiento.FIADO, 20.0)
        mov(beto, TipoMovimiento.ABONO, 20.0)

        // Ana's balance is 100 + 50 − 30 = 120 across both categories. Beto's is 20 − 20 = 0, and
        // he still appears in this list, though not in reporteDeudores below.
        assertEquals(listOf("Ana" to 120.0, "Beto" to 0.0), dao.clientesConSaldo().first().map { it.nombre to it.saldo })
        assertEquals(120.0, dao.saldoCliente(ana).first()!!, 0.0)
        assertEquals(listOf("Ana"), dao.reporteDeudores().map { it.nombre })
        // The total owed is Ana's 120, because Beto adds nothing.
        assertEquals(120.0, dao.totalPorCobrar().first()!!, 0.0)
        // One row per client and category with a balance; Beto's paid-off account drops out.
        assertEquals(
            setOf(SaldoCategoria(ana, Categoria.FIADO, 70.0), SaldoCategoria(ana, Categoria.PRESTAMO, 50.0)),
            dao.saldosCategoria().first().toSet()
        )
    }

    @Test fun empenoConGarantiaEsActivo() = runBlocking {
        val ana = cliente("Ana")
        // Only this EMPENO charge carries a pledged item. The plain FIADO charge of 80 must not
        // appear among the active pawns.
        dao.insertMovimiento(Movimiento(clienteId = ana, tipo = TipoMovimiento.FIADO, categoria = Categoria.EMPENO,
            monto = 500.0, prenda = "Reloj", valorPrenda = 1500.0, conGarantia = true))
        mov(ana, TipoMovimiento.FIADO, 80.0)
        assertEquals(listOf("Reloj" to 500.0), dao.empenosActivos().first().map { it.prenda to it.monto })
    }

    @Test fun cajaActivaTraeSuCajeroHastaCerrarseYFlujoCuentaSoloElTurno() = runBlocking {
        dao.upsertCajero(Cajero("c1", "Luisa"))
        val caja = Caja("k1", "c1", 1000.0, 1_000)
        dao.upsertCaja(caja)
        // cajaActiva returns the open shift joined with its cashier, so the cashier's name comes
        // back with it.
        val activa = dao.cajaActiva().first()!!
        assertEquals("k1" to "Luisa", activa.id to activa.cajero.nombre)

        val ana = cliente("Ana")
        mov(ana, TipoMovimiento.ABONO, 300.0, cajaId = "k1", fecha = 2_000)
        mov(ana, TipoMovimiento.ABONO, 70.0, fecha = 2_000)            // outside a shift
        mov(ana, TipoMovimiento.FIADO, 90.0, cajaId = "k1", fecha = 2_000)
        mov(ana, TipoMovimiento.ABONO, 40.0, cajaId = "k1", fecha = 9_000) // after the window
        dao.upsertGasto(Gasto("g1", 50.0, fecha = 2_500, cajaId = "k1"))
        dao.upsertGasto(Gasto("g2", 25.0, fecha = 2_500))
        // Inside the window 1000..5000 only shift k1 counts. The cash is the 300 payment minus the
        // 50 expense, which gives 250. The 90 charge is left out, and so are the 70 payment and
        // the 25 expense, which have no shift, the 40 payment dated 9000, and the opening float.
        assertEquals(250.0, dao.flujoEfectivoEnVentana(1_000, 5_000), 0.0)

        // Closing is an upsert of the same id with fechaCierre and estado set. After it cajaActiva
        // emits null and the history lists the shift under its cashier's name.
        dao.upsertCaja(caja.copy(fechaCierre = 5_000, estado = "CERRADA"))
        assertNull(dao.cajaActiva().first())
        assertEquals("Luisa", dao.historialCajas().first().single().cajeroNombre)
    }

    @Test fun cuotaSeMarcaDesmarcaYAcumulaMora() = runBlocking {
        val ana = cliente("Ana")
        val plan = dao.insertPlanCuotas(PlanCuotas(clienteId = ana, principal = 100.0, tasa = 10.0,
            totalConInteres = 110.0, numCuotas = 1, frecuencia = "MENSUAL", montoCuota = 110.0))
        dao.insertCuotas(listOf(Cuota(planId = plan, numero = 1, monto = 110.0, fechaVencimiento = 5_000)))
        val id = dao.cuotasPorPlan(plan).first().single().id

        // Marking the instalment paid records the given payment time, 3000. Unmarking clears both
        // the flag and the date.
        dao.marcarCuotaPagada(id, 3_000)
        dao.getCuota(id)!!.let { assertTrue(it.pagada); assertEquals(3_000L, it.fechaPago) }
        dao.desmarcarCuotaPagada(id)
        dao.getCuota(id)!!.let { assertFalse(it.pagada); assertNull(it.fechaPago) }

        // Mora accumulates, so 15 and then 5 give 20, not the last value.
        dao.agregarMora(id, 15.0)
        dao.agregarMora(id, 5.0)
        assertEquals(20.0, dao.getCuota(id)!!.mora, 0.0)

        // The "[c:<id>]" prefix in the note ties this payment to the instalment. Deleting by that
        // prefix removes it, and the plain "Abono" is left.
        mov(ana, TipoMovimiento.ABONO, 110.0, nota = "[c:$id] Cuota #1 del plan")
        mov(ana, TipoMovimiento.ABONO, 10.0, nota = "Abono")
        dao.borrarAbonoCuotaPorPrefijo(ana, "[c:$id]")
        assertEquals(listOf("Abono"), dao.movimientos(ana).first().map { it.nota })

        // Deleting the plan also leaves no instalments in the database.
        dao.deletePlanCuotas(plan)
        assertTrue(dao.todasCuotas().isEmpty())
    }

    /** A file from the first schema runs the whole migration chain and validates against the entities. */
    @Test fun archivoViejoMigraHasta12() = runBlocking {
        // Builds a schema-1 file at the path FiadoDatabase.get opens. It has only the original
        // columns and indexes and one FIADO movement of 75 for Ana. user_version is set to 1, so
        // opening the file runs the migrations.
        ctx.getDatabasePath("zenrefen_fiado.db").apply { parentFile!!.mkdirs() }.let { f ->
            SQLiteDatabase.openOrCreateDatabase(f, null).use { v1 ->
                v1.execSQL("CREATE TABLE clientes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, nombre TEXT NOT NULL, telefono TEXT)")
                v1.execSQL("CREATE TABLE movimientos (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, clienteId INTEGER NOT NULL, tipo TEXT NOT NULL, monto REAL NOT NULL, nota TEXT, fecha INTEGER NOT NULL)")
                v1.execSQL("CREATE INDEX index_movimientos_clienteId ON movimientos(clienteId)")
                v1.execSQL("CREATE INDEX index_movimientos_fecha ON movimientos(fecha)")
                v1.execSQL("INSERT INTO clientes (nombre) VALUES ('Ana')")
                v1.execSQL("INSERT INTO movimientos (clienteId, tipo, monto, fecha) VALUES (1, 'FIADO', 75.0, 1000)")
                v1.version = 1
            }
        }
        val viejo = FiadoDatabase.get(ctx).dao()
        assertEquals(75.0, viejo.clientesConSaldo().first().single().saldo, 0.0)
        // The migrated movement reads back as category FIADO, even though the row was written
        // before that column existed.
        assertEquals(Categoria.FIADO, viejo.todosMovimientos().single().categoria)
    }
}

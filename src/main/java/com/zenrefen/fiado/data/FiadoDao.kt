/*
 * Room data access for the store's credit ledger. It covers customers and their FIADO (credit) and
 * ABONO (payment) movements, purchases, expenses, installment plans, the shopping list, cash
 * boxes, cashiers and config. No balance is stored anywhere: every balance query recomputes it as
 * the sum of FIADO amounts minus the sum of ABONO amounts. Methods returning Flow re-emit whenever
 * Room sees their tables change, while suspend methods read or write once. Inserts declared with
 * REPLACE act as upserts keyed on the primary key.
 */
package com.zenrefen.fiado.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FiadoDao {

    // ── Clientes ──
    @Insert
    suspend fun insertCliente(c: Cliente): Long

    @Update
    suspend fun updateCliente(c: Cliente)

    @Delete
    suspend fun deleteCliente(c: Cliente)

    @Query("SELECT * FROM clientes WHERE id = :id")
    fun cliente(id: Long): Flow<Cliente?>

    /**
     * The LEFT JOIN keeps customers with no movements. Their sums are NULL, so COALESCE turns them
     * into 0, and ultimaFecha stays NULL. Movement types other than FIADO and ABONO add 0.
     * Example: FIADO 100 and 50 with ABONO 30 gives saldo 120. The list puts the largest debts
     * first and breaks ties by name.
     */
    @Query("""
        SELECT c.*,
          COALESCE(SUM(CASE WHEN m.tipo='FIADO'  THEN m.monto ELSE 0 END),0) -
          COALESCE(SUM(CASE WHEN m.tipo='ABONO'  THEN m.monto ELSE 0 END),0) AS saldo,
          MAX(m.fecha) AS ultimaFecha
        FROM clientes c LEFT JOIN movimientos m ON m.clienteId = c.id
        WHERE c.activo = 1 AND c.esEmpresa = 0
        GROUP BY c.id
        ORDER BY saldo DESC, c.nombre ASC
    """)
    fun clientesConSaldo(): Flow<List<ClienteConSaldo>>

    /**
     * Uses the same filter as clientesConSaldo, so the count matches that list's length.
     */
    @Query("SELECT COUNT(*) FROM clientes WHERE activo = 1 AND esEmpresa = 0")
    fun contarClientes(): Flow<Int>

    // ── Movimientos ──
    @Insert
    suspend fun insertMovimiento(m: Movimiento): Long

    @Delete
    suspend fun deleteMovimiento(m: Movimiento)

    /**
     * Deletes by key without needing a loaded entity; nothing happens if the id is absent.
     */
    @Query("DELETE FROM movimientos WHERE id = :id")
    suspend fun deleteMovimientoById(id: Long)

    /**
     * When two movements share a fecha, the one with the higher id comes first.
     */
    @Query("SELECT * FROM movimientos WHERE clienteId = :clienteId ORDER BY fecha DESC, id DESC")
    fun movimientos(clienteId: Long): Flow<List<Movimiento>>

    /**
     * An aggregate without GROUP BY always yields one row, so a customer with no movements gets 0.
     */
    @Query("""
        SELECT
          COALESCE(SUM(CASE WHEN tipo='FIADO'  THEN monto ELSE 0 END),0) -
          COALESCE(SUM(CASE WHEN tipo='ABONO'  THEN monto ELSE 0 END),0)
        FROM movimientos WHERE clienteId = :clienteId
    """)
    fun saldoCliente(clienteId: Long): Flow<Double?>

    /**
     * The lower bound is inclusive, and desde must use the same time unit as fecha.
     */
    @Query("SELECT COALESCE(SUM(monto),0) FROM movimientos WHERE tipo='FIADO' AND fecha >= :desde")
    fun fiadoDesde(desde: Long): Flow<Double>

    @Query("SELECT COALESCE(SUM(monto),0) FROM movimientos WHERE tipo='ABONO' AND fecha >= :desde")
    fun cobradoDesde(desde: Long): Flow<Double>

    /**
     * Covers every movement, including those of inactive and company customers, so it can differ
     * from the sum of clientesConSaldo. Overpaid customers (negative balance) reduce the total.
     */
    @Query("""
        SELECT
          COALESCE(SUM(CASE WHEN tipo='FIADO'  THEN monto ELSE 0 END),0) -
          COALESCE(SUM(CASE WHEN tipo='ABONO'  THEN monto ELSE 0 END),0)
        FROM movimientos
    """)
    fun totalPorCobrar(): Flow<Double?>

    /**
     * One row per customer and movement category, with that category's balance in saldo. HAVING
     * saldo > 0 drops zero and credit balances.
     */
    @Query("""
        SELECT c.id AS clienteId, m.categoria AS categoria,
          COALESCE(SUM(CASE WHEN m.tipo='FIADO'  THEN m.monto ELSE 0 END),0) -
          COALESCE(SUM(CASE WHEN m.tipo='ABONO'  THEN m.monto ELSE 0 END),0) AS saldo
        FROM clientes c LEFT JOIN movimientos m ON m.clienteId = c.id
        WHERE c.activo = 1 AND c.esEmpresa = 0
        GROUP BY c.id, m.categoria HAVING saldo > 0
        ORDER BY saldo DESC
    """)
    fun saldosCategoria(): Flow<List<SaldoCategoria>>

    // ── Compras (cuentas de empresa) ──
    @Query("SELECT * FROM compras ORDER BY fecha DESC LIMIT :limite")
    fun compras(limite: Int = 200): Flow<List<Compra>>

    /**
     * A one-shot read of the whole table in no guaranteed order.
     */
    @Query("SELECT * FROM compras")
    suspend fun listCompras(): List<Compra>

    @Query("SELECT COALESCE(SUM(monto),0) FROM compras WHERE fecha >= :desde")
    fun totalComprasDesde(desde: Long): Flow<Double>

    /**
     * BETWEEN includes both ends of the window.
     */
    @Query("SELECT * FROM compras WHERE fecha BETWEEN :desde AND :hasta ORDER BY fecha")
    fun comprasVentana(desde: Long, hasta: Long): Flow<List<Compra>>

    @Query("SELECT COALESCE(SUM(monto),0) FROM compras WHERE fecha BETWEEN :desde AND :hasta")
    fun totalComprasVentana(desde: Long, hasta: Long): Flow<Double>

    /**
     * On a primary-key clash, REPLACE deletes the old row and inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCompra(c: Compra)

    @Query("DELETE FROM compras WHERE id = :id")
    suspend fun deleteCompra(id: String)

    @Query("DELETE FROM compras")
    suspend fun borrarTodasCompras()

    // ── Gastos operativos (listado, plano) ──
    @Query("SELECT * FROM gastos ORDER BY fecha DESC LIMIT :limite")
    fun gastos(limite: Int = 200): Flow<List<Gasto>>

    @Query("SELECT * FROM gastos")
    suspend fun listGastos(): List<Gasto>

    @Query("SELECT COALESCE(SUM(monto),0) FROM gastos WHERE fecha >= :desde")
    fun totalGastosDesde(desde: Long): Flow<Double>

    // ── Planes de cuotas ──
    @Insert
    suspend fun insertPlanCuotas(p: PlanCuotas): Long

    /**
     * Returns the rowid of the row written, whether it was new or replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlanCuotasReplace(p: PlanCuotas): Long

    /**
     * The default ABORT strategy makes a key clash fail the insert.
     */
    @Insert
    suspend fun insertCuotas(cuotas: List<Cuota>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCuotasReplace(cuotas: List<Cuota>)

    @Query("SELECT * FROM planes_cuotas WHERE clienteId = :clienteId ORDER BY fechaCreacion DESC")
    fun planesPorCliente(clienteId: Long): Flow<List<PlanCuotas>>

    @Query("SELECT * FROM planes_cuotas")
    suspend fun todosPlanes(): List<PlanCuotas>

    // ── Gastos operativos ──
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertGasto(g: Gasto)

    @Query("DELETE FROM gastos WHERE id = :id")
    suspend fun deleteGasto(id: String)

    @Query("SELECT * FROM gastos WHERE fecha BETWEEN :desde AND :hasta ORDER BY fecha")
    fun gastosPorPeriodo(desde: Long, hasta: Long): Flow<List<Gasto>>

    @Query("DELETE FROM gastos")
    suspend fun borrarTodosGastos()

    @Query("DELETE FROM planes_cuotas")
    suspend fun borrarTodosPlanes()

    @Query("SELECT * FROM planes_cuotas WHERE id = :id")
    suspend fun getPlan(id: Long): PlanCuotas?

    @Query("SELECT * FROM cuotas WHERE id = :id")
    suspend fun getCuota(id: Long): Cuota?

    @Query("SELECT * FROM cuotas WHERE planId = :planId ORDER BY numero")
    fun cuotasPorPlan(planId: Long): Flow<List<Cuota>>

    /**
     * Stores ms as the payment time; desmarcarCuotaPagada undoes this by clearing pagada and
     * writing NULL back to fechaPago, so the cuota reads as pending again.
     */
    @Query("UPDATE cuotas SET pagada = 1, fechaPago = :ms WHERE id = :id")
    suspend fun marcarCuotaPagada(id: Long, ms: Long)

    @Query("UPDATE cuotas SET pagada = 0, fechaPago = NULL WHERE id = :id")
    suspend fun desmarcarCuotaPagada(id: Long)

    @Query("SELECT * FROM cuotas")
    suspend fun todasCuotas(): List<Cuota>

    @Query("DELETE FROM planes_cuotas WHERE id = :id")
    suspend fun deletePlanCuotas(id: Long)

    // ── Faltantes (lista de mandado, independiente del módulo de fiados) ──
    @Query("SELECT * FROM faltantes ORDER BY comprado ASC, fecha DESC")
    fun faltantes(): Flow<List<Faltante>>

    /**
     * Returns the id generated for the new row.
     */
    @Insert
    suspend fun insertFaltante(f: Faltante): Long

    @Update
    suspend fun updateFaltante(f: Faltante)

    @Delete
    suspend fun deleteFaltante(f: Faltante)

    /**
     * Removes only items already marked as bought; pending ones stay.
     */
    @Query("DELETE FROM faltantes WHERE comprado = 1")
    suspend fun borrarComprados()

    // ── Cajas (efectivo separado por cajero) ──
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCaja(c: Caja)

    @Query("DELETE FROM cajas WHERE id = :id")
    suspend fun deleteCaja(id: String)

    @Query("DELETE FROM cajas")
    suspend fun borrarTodasCajas()

    @Transaction
    @Query("SELECT * FROM cajas WHERE estado = 'ABIERTA' ORDER BY fechaApertura DESC LIMIT 1")
    fun cajaActiva(): Flow<CajaConCajero?>

    /**
     * Returns at most limite boxes, newest first, 50 by default.
     */
    @Transaction
    @Query("SELECT * FROM cajas ORDER BY fechaApertura DESC LIMIT :limite")
    fun historialCajas(limite: Int = 50): Flow<List<CajaConCajero>>

    @Query("SELECT * FROM cajas WHERE id = :id")
    suspend fun getCaja(id: String): Caja?

    @Query("SELECT * FROM cajas")
    suspend fun listCajas(): List<Caja>

    // Borra los abonos del cliente cuya nota empieza con el prefijo dado
    @Query("DELETE FROM movimientos WHERE clienteId = :clienteId AND tipo='ABONO' AND nota LIKE :prefijo || '%'")
    suspend fun borrarAbonoCuotaPorPrefijo(clienteId: Long, prefijo: String)

    // Cobros de abono + cuotas iniciales en efectivo - gastos del turno = efectivo que debe haber
    @Query("""
        SELECT
          COALESCE((SELECT SUM(monto) FROM movimientos WHERE fecha BETWEEN :desde AND :hasta AND tipo = 'ABONO' AND cajaId IS NOT NULL AND medioPago = 'EFECTIVO'), 0) -
          COALESCE((SELECT SUM(monto) FROM gastos    WHERE fecha BETWEEN :desde AND :hasta AND cajaId IS NOT NULL), 0) +
          COALESCE((SELECT SUM(monto) FROM planes_cuotas pl JOIN cuotas cu ON cu.planId = pl.id
                    WHERE pl.fechaCreacion BETWEEN :desde AND :hasta AND pl.cajaId IS NOT NULL
                    AND cu.pagada = 1 AND cu.numero = 0 AND pl.clienteId > 0
                    AND (pl.medioPago = 'EFECTIVO' OR pl.medioPago = '')), 0)
    """)
    /**
     * Sums three scalar subqueries, each turned to 0 by COALESCE when it matches no rows. The
     * first is cash ABONO payments tied to any box. The second, subtracted, is expenses tied to
     * any box. The third is the paid installment number 0 of plans dated in the window, in cash or
     * with an empty medioPago and a clienteId above 0. Example: payments 500, expenses 120 and a
     * down payment of 200 give 580. The plan term filters on the plan's date, not on the
     * installment's fechaPago.
     */
    suspend fun flujoEfectivoEnVentana(desde: Long, hasta: Long): Double

    // ── Reporte de Deudores ──
    @Query("""
        SELECT c.*,
          COALESCE(SUM(CASE WHEN m.tipo='FIADO'  THEN m.monto ELSE 0 END),0) -
          COALESCE(SUM(CASE WHEN m.tipo='ABONO'  THEN m.monto ELSE 0 END),0) AS saldo,
          MAX(m.fecha) AS ultimaFecha
        FROM clientes c LEFT JOIN movimientos m ON m.clienteId = c.id
        WHERE c.activo = 1 AND c.esEmpresa = 0
        GROUP BY c.id HAVING saldo > 0
        ORDER BY saldo DESC, c.nombre ASC
    """)
    /**
     * Same balance as clientesConSaldo, but it keeps only customers who owe money and reads them
     * once.
     */
    suspend fun reporteDeudores(): List<ClienteConSaldo>

    /**
     * Adds to the cuota's current mora rather than overwriting it, so a negative monto lowers it.
     * Nothing happens for an unknown id.
     */
    @Query("UPDATE cuotas SET mora = mora + :monto WHERE id = :id")
    suspend fun agregarMora(id: Long, monto: Double)

    // ── Préstamos con prenda en garantía (empeños activos) ──
    @Query("""
        SELECT m.id AS movimientoId, m.clienteId AS clienteId, c.nombre AS nombre,
               m.prenda AS prenda, m.valorPrenda AS valorPrenda,
               m.fechaLimite AS fechaLimite, m.monto AS monto, m.fecha AS fecha
        FROM movimientos m JOIN clientes c ON c.id = m.clienteId
        WHERE m.conGarantia = 1 AND m.garantiaLiberada = 0
        ORDER BY m.fechaLimite ASC, m.fecha ASC
    """)
    /**
     * The inner join drops movements whose customer row is gone. In SQLite, NULLs sort first in
     * ASC order, so pledges without a fechaLimite are listed before dated ones.
     */
    fun empenosActivos(): Flow<List<EmpenoItem>>

    // ── Deudores viejos (cuentas con saldo sin movimientos desde el umbral) ──
    @Query("""
        SELECT c.nombre AS nombre,
          SUM(CASE WHEN m.tipo='FIADO' THEN m.monto ELSE -m.monto END) AS saldo,
          MAX(m.fecha) AS ultimaFecha
        FROM clientes c JOIN movimientos m ON m.clienteId = c.id
        WHERE c.activo = 1 AND c.esEmpresa = 0
        GROUP BY c.id HAVING saldo > 0 AND ultimaFecha < :umbral
        ORDER BY saldo DESC
    """)
    /**
     * The inner join leaves out customers with no movements. Every movement whose tipo is not
     * FIADO is subtracted. Because MAX(fecha) must fall before umbral, any recent movement
     * excludes the customer. Example: FIADO 300 and ABONO 100, both before umbral, gives saldo
     * 200, and the customer is listed.
     */
    suspend fun deudoresViejos(umbral: Long): List<DeudorViejo>

    // ── Cajeros ──
    @Query("SELECT * FROM cajeros WHERE activo = 1 ORDER BY sortOrder ASC, nombre ASC")
    fun cajerosActivos(): Flow<List<Cajero>>

    /**
     * Includes inactive cashiers, in the same order as cajerosActivos.
     */
    @Query("SELECT * FROM cajeros ORDER BY sortOrder ASC, nombre ASC")
    fun cajerosTodos(): Flow<List<Cajero>>

    @Query("SELECT * FROM cajeros")
    suspend fun listCajeros(): List<Cajero>

    @Query("DELETE FROM cajeros")
    suspend fun borrarTodosCajeros()

    @Query("SELECT * FROM cajeros WHERE id = :id")
    suspend fun getCajero(id: String): Cajero?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCajero(c: Cajero)

    @Query("DELETE FROM clientes")
    suspend fun borrarTodosClientes()

    /** Movements left behind by clients that were deleted. */
    @Query("DELETE FROM movimientos WHERE clienteId NOT IN (SELECT id FROM clientes)")
    suspend fun borrarMovimientosSinCliente()

    // ── Config ──
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setConfig(entry: ConfigEntry)

    /**
     * Returns null when the key has no row.
     */
    @Query("SELECT valor FROM config WHERE clave = :clave")
    suspend fun getConfig(clave: String): String?

    @Query("SELECT * FROM movimientos")
    suspend fun todosMovimientos(): List<Movimiento>

    @Query("SELECT * FROM clientes")
    suspend fun todosClientes(): List<Cliente>
}

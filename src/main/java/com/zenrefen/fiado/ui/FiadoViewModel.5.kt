/*
 * Exposes a single data-access object to the UI: reads come back as flows straight from it, and
 * every write runs in viewModelScope. Each write coroutine first awaits its DAO call and then
 * calls respaldoAuto(), so that step always follows a finished change. reporteCsv pulls the debtor
 * rows once and formats them as CSV text.
 */
package com.zenrefen.fiado.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenrefen.fiado.data.Categoria
import com.zenrefen.fiado.data.Cliente
import com.zenrefen.fiado.data.Cuota
import com.zenrefen.fiado.data.EmpenoItem
import com.zenrefen.fiado.data.FiadoDatabase
import com.zenrefen.fiado.data.Movimiento
import com.zenrefen.fiado.data.PlanCuotas
import com.zenrefen.fiado.data.SaldoCategoria
import com.zenrefen.fiado.data.TipoMovimiento
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class FiadoViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Fetched once per ViewModel from FiadoDatabase.get(app); every read and write below goes
     * through this same object.
     */
    private val dao = FiadoDatabase.get(app).dao()

    fun cliente(id: Long): Flow<Cliente?> = dao.cliente(id)
    fun movimientos(clienteId: Long): Flow<List<Movimiento>> = dao.movimientos(clienteId)
    fun saldoCliente(clienteId: Long): Flow<Double?> = dao.saldoCliente(clienteId)

    fun addCliente(nombre: String, telefono: String?, limite: Double?) = viewModelScope.launch {
        // The name is trimmed, and a blank phone becomes null, so " 555 " is stored as "555" and "
        // " as null; the limit is stored as given, null included.
        dao.insertCliente(Cliente(nombre = nombre.trim(), telefono = telefono?.trim()?.ifBlank { null }, limiteCredito = limite))
                // Runs only after insertCliente returns, because both calls run one after the
                // other in the same coroutine.
                respaldoAuto()
    }

    fun updateCliente(c: Cliente) = viewModelScope.launch {
    dao.updateCliente(c)
            respaldoAuto()
    }

    fun deleteCliente(c: Cliente) = viewModelScope.launch {
    dao.deleteCliente(c)
            respaldoAuto()
    }

    fun addMovimiento(
        clienteId: Long,
        tipo: TipoMovimiento,
        categoria: Categoria,
        monto: Double,
        nota: String?,
        prenda: String? = null,
        valorPrenda: Double? = null,
        fechaLimite: Long? = null
    ) = viewModelScope.launch {
        // prenda, valorPrenda and fechaLimite default to null, so callers recording a plain
        // movement can leave them out.
        dao.insertMovimiento(
            Movimiento(
                clienteId = clienteId,
                tipo = tipo,
                categoria = categoria,
                monto = monto,
                nota = nota,
                prenda = prenda,
                valorPrenda = valorPrenda,
                fechaLimite = fechaLimite
            )
        )
        respaldoAuto()
    }

    fun deleteMovimiento(m: Movimiento) = viewModelScope.launch {
    dao.deleteMovimiento(m)
            respaldoAuto()
    }

    fun deleteMovimientoById(id: Long) = viewModelScope.launch {
        dao.deleteMovimientoById(id)
        respaldoAuto()
    }

    /**
     * Built once when the ViewModel is created, unlike the per-id functions, which call the DAO on
     * every invocation.
     */
    val empenos: Flow<List<EmpenoItem>> = dao.empenos()

    fun planesPorCliente(clienteId: Long): Flow<List<PlanCuotas>> = dao.planesPorCliente(clienteId)
    fun cuotasPorPlan(planId: Long): Flow<List<Cuota>> = dao.cuotasPorPlan(planId)

    fun crearPlanCuotas(clienteId: Long, principal: Double, tasa: Double, numCuotas: Int, frecuencia: FrecuenciaCuota) = viewModelScope.launch {
        // Only the PlanCuotas row is written here; this method inserts no Cuota rows.
        dao.insertPlanCuotas(
            PlanCuotas(
                clienteId = clienteId,
                principal = principal,
                tasa = tasa,
                numCuotas = numCuotas,
                frecuencia = frecuencia
            )
        )
        respaldoAuto()
    }

    fun deletePlanCuotas(id: Long) = viewModelScope.launch { dao.deletePlanCuotas(id)
            respaldoAuto()
    }

    // --- Análisis por categoría ---

    val saldosCategoria: Flow<List<SaldoCategoria>> = dao.saldosCategoria()

    // --- Reporte CSV de deudores ---

    suspend fun reporteCsv(): String {
        // A suspend call, so callers need a coroutine; with no rows the result is just the header
        // line.
        val filas = dao.reporteDeudores()
        val sb = StringBuilder()
        sb.appendLine("Cliente,Telefono,Limite,Saldo")
        filas.forEach { r ->
            sb.append('"').append(r.nombre.replace("\"", "\"\"")).append('"').append(',')
            sb.append('"').append(r.telefono ?: "").append('"').append(',')
            // A null limit leaves an empty field, while saldo is written through its default
            // string form.
            sb.append(r.limiteCredito ?: "").append(',')
            sb.append(r.saldo)
            sb.appendLine()
        }
        return sb.toString()
    }


}

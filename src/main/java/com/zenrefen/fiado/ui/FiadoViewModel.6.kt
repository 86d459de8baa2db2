/*
 * Exposes database flows and write actions for installment plans, a shopping list of missing
 * items, and cashiers and cash closings. Each action launches a coroutine in viewModelScope and
 * ends when that scope is cancelled. Most writes finish by calling respaldoAuto. Paying an
 * installment and undoing it are linked by a marker "[c:<id>]" at the start of the payment
 * movement's description, which the undo uses to find and delete that movement.
 */
package com.zenrefen.fiado.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenrefen.fiado.data.AppDatabase
import com.zenrefen.fiado.data.CajaConCajero
import com.zenrefen.fiado.data.Cajero
import com.zenrefen.fiado.data.Categoria
import com.zenrefen.fiado.data.Faltante
import com.zenrefen.fiado.data.FiadoDao
import com.zenrefen.fiado.data.Movimiento
import com.zenrefen.fiado.data.TipoMovimiento
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class FiadoViewModel(application: Application) : AndroidViewModel(application) {

    private val dao: FiadoDao = AppDatabase.get(application).fiadoDao()

    // Marca una cuota de plan como paga y pasa el monto a movimiento de abono (recibido).
    fun marcarCuotaPagada(cuotaId: Long) = viewModelScope.launch {
        // If the installment or its plan is missing, the call returns without changing anything.
        val cuota = dao.getCuota(cuotaId) ?: return@launch
        val plan = dao.getPlan(cuota.planId) ?: return@launch
        val ahora = System.currentTimeMillis()
        dao.marcarCuotaPagada(cuotaId, ahora)
        // This text must match the prefix desmarcarCuotaPagada passes when deleting; installment 7
        // gives "[c:7]".
        val marca = "[c:$cuotaId]"
        dao.insertMovimiento(Movimiento(
            clienteId = plan.clienteId, tipo = TipoMovimiento.ABONO, categoria = Categoria.PRESTAMO,
            monto = cuota.monto, descripcion = "$marca Cuota #${cuota.numero} del plan" +
                if (cuota.mora > 0.0) " (mora ${cuota.mora})" else "",
            fecha = ahora
        ))
        respaldoAuto()
    }

    fun desmarcarCuotaPagada(cuotaId: Long) = viewModelScope.launch {
        val cuota = dao.getCuota(cuotaId) ?: return@launch
        val plan = dao.getPlan(cuota.planId) ?: return@launch
        // Only an installment with a payment date is undone, so calling this on an unpaid one
        // leaves everything as it is.
        if (cuota.fechaPago == null) return@launch
        dao.desmarcarCuotaPagada(cuotaId)
        dao.borrarAbonoCuotaPorPrefijo(plan.clienteId, "[c:$cuotaId]")
        respaldoAuto()
    }

    fun agregarMora(cuotaId: Long, monto: Double) = viewModelScope.launch {
        dao.agregarMora(cuotaId, monto)
        respaldoAuto()
    }

    // Faltantes (para comprar)
    val faltantes = dao.observeFaltantes()
    fun addFaltante(nombre: String) = viewModelScope.launch {
        dao.insertFaltante(Faltante(nombre = nombre))
    }
    /**
     * Saves a copy with comprado inverted, so the passed object itself keeps its old value.
     */
    fun toggleFaltante(f: Faltante) = viewModelScope.launch { dao.updateFaltante(f.copy(comprado = !f.comprado)) }
    fun deleteFaltante(f: Faltante) = viewModelScope.launch { dao.deleteFaltante(f) }
    fun limpiarComprados() = viewModelScope.launch { dao.borrarComprados() }

    // Cajeros y cajas (cierres de caja)
    val cajerosActivos = dao.observeCajerosActivos()
    val cajerosTodos = dao.observeCajeros()
    val cajaActiva: Flow<CajaConCajero?> = dao.observeCajaActiva()
    val historialCajas: Flow<List<CajaConCajero>> = dao.observeHistorialCajas()

    fun addCajero(nombre: String, pin: String? = null) = viewModelScope.launch {
        val c = Cajero(nombre = nombre, pin = pin)
        dao.upsertCajero(c)
        // Passes false here and true from updateCajero, telling the remote push whether the
        // cashier is new or edited.
        pushCajeroRemoto(c, false)
        respaldoAuto()
    }
    fun updateCajero(c: Cajero) = viewModelScope.launch {
        dao.upsertCajero(c); pushCajeroRemoto(c, true); respaldoAuto()
    }
}

/*
 * Keeps the local expense list and pushes expense changes to the remote account, pulls remote
 * cashiers, cash boxes, purchases and expenses into the DAO, and builds totals for time windows.
 * Every write goes to the DAO first and then, only when an account token exists, to Api. The token
 * is read from Session once, when the view model is built, and each remote call reads its current
 * value at that moment.
 */
package com.zenrefen.fiado.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenrefen.fiado.Api
import com.zenrefen.fiado.data.Caja
import com.zenrefen.fiado.data.Cajero
import com.zenrefen.fiado.data.Compra
import com.zenrefen.fiado.data.FiadoDao
import com.zenrefen.fiado.data.Gasto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FiadoViewModel(app: Application) : AndroidViewModel(app) {

    private val dao: FiadoDao = FiadoDatabase.get(app).dao()
    /** Token de la cuenta logueada (null = sin cuenta; no se sincroniza). */
    private val _cuentaToken = kotlinx.coroutines.flow.MutableStateFlow<String?>(Session.getToken(app))
    val gastos: Flow<List<Gasto>> = dao.observeGastos()

    /**
     * inicioMesMs() is evaluated once per call, so the returned flow keeps that start even after
     * the month rolls over; call again to move the window.
     */
    fun gastosMes(): Flow<Double> = dao.totalGastosDesde(inicioMesMs())

    fun addGasto(monto: Double, categoria: String, nota: String? = null): Job =
        viewModelScope.launch {
            // A blank or whitespace-only note is stored as null.
            val g = Gasto(monto = monto, categoria = categoria, nota = nota?.takeIf { it.isNotBlank() })
            dao.insertGasto(g)
            // The remote push starts only after the local insert finishes; with a null token the
            // expense stays local only.
            _cuentaToken.value?.let { com.zenrefen.fiado.Api.gasto(it, g) }
        }

    fun deleteGasto(id: String): Job =
        viewModelScope.launch {
            dao.deleteGasto(id)
            // Same order as adding: local delete first, then the remote delete only when a token
            // exists.
            _cuentaToken.value?.let { com.zenrefen.fiado.Api.borrarGasto(it, id) }
        }

    suspend fun reporteGastosVentana(desde: Long, hasta: Long): Pair<Double, Int> {
        // Loads every expense and filters in memory; both ends are inclusive, and desde > hasta
        // gives (0.0, 0).
        val ventana = dao.listGastos().filter { it.fecha in desde..hasta }
        return ventana.sumOf { it.monto } to ventana.size
    }

    /** Tira de todo el remoto y actualiza la base local. De-dup por id. */
    suspend fun sincronizarCajaRemota() {
        // Without a token nothing is read or written.
        val token = _cuentaToken.value ?: return
        // Cajeros
        Api.listarCajeros(token)?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                dao.upsertCajero(
                    Cajero(
                        id = o.getString("id"),
                        nombre = o.getString("nombre"),
                        pin = if (o.isNull("pin")) null else o.getString("pin"),
                        activo = o.optBoolean("activo", true),
                        creado = o.optLong("creado", System.currentTimeMillis())
                    )
                )
            }
        }
        // Cajas
        Api.listarCajas(token)?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                dao.upsertCaja(
                    Caja(
                        id = o.getString("id"),
                        cajeroId = o.getString("cajero_id"),
                        fondoInicial = o.getDouble("fondo_inicial"),
                        fechaApertura = o.getLong("fecha_apertura"),
                        fechaCierre = if (o.isNull("fecha_cierre")) null else o.getLong("fecha_cierre"),
                        conteoFinal = if (o.isNull("conteo_final")) null else o.getDouble("conteo_final"),
                        esperado = if (o.isNull("esperado")) null else o.getDouble("esperado"),
                        diferencia = if (o.isNull("diferencia")) null else o.getDouble("diferencia"),
                        nota = if (o.isNull("nota")) null else o.getString("nota")
                    )
                )
            }
        }
        // Compras
        Api.listarCompras(token)?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                dao.upsertCompra(
                    Compra(
                        id = o.getString("id"),
                        monto = o.getDouble("monto"),
                        nota = if (o.isNull("nota")) null else o.getString("nota"),
                        fecha = o.getLong("fecha")
                    )
                )
            }
        }
        // Gastos
        Api.listarGastos(token)?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                dao.upsertGasto(
                    Gasto(
                        id = o.getString("id"),
                        monto = o.getDouble("monto"),
                        categoria = o.optString("categoria", "OTRO"),
                        nota = if (o.isNull("nota")) null else o.getString("nota"),
                        fecha = o.getLong("fecha")
                    )
                )
            }
        }
    }

    /** Reporte de compras en una ventana [desde, hasta] (ms). Devuelve (total, cantidad). */
    suspend fun reporteComprasVentana(desde: Long, hasta: Long): Pair<Double, Int> {
        // Same inclusive window as the expense report, for example desde=100, hasta=200 counts
        // purchases at 100 and at 200.
        val compras = dao.listCompras().filter { it.fecha in desde..hasta }
        return compras.sumOf { it.monto } to compras.size
    }

    private companion object
}

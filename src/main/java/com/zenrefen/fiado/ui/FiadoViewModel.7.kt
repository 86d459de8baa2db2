/*
 * Keeps cash boxes, cashiers and purchases in a local database through the dao, and mirrors each
 * change to the remote Api only while _cuentaToken holds a token. Every mutation writes locally
 * first and pushes remotely afterwards, so local data stands even when there is no token. Most
 * mutations then call respaldoAuto. Only one caja may be open at a time, meaning one whose
 * fechaCierre is null.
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
import com.zenrefen.fiado.data.FiadoDatabase
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class FiadoViewModel(app: Application) : AndroidViewModel(app) {

    private val db = FiadoDatabase.get(app)
    private val dao: FiadoDao = db.dao()

    /**
     * A null value disables all remote pushes. Every Api call below reads it at call time.
     */
    private val _cuentaToken = MutableStateFlow<String?>(null)

    // Utilidades
    /** update=true actualiza el cajero remoto; si no, lo crea. El pin siempre va en el payload (null explícito si no hay). */
    private suspend fun pushCajeroRemoto(c: Cajero, update: Boolean = false) {
        // Returns without building a payload when there is no token. The caller's local write has
        // already happened.
        val token = _cuentaToken.value ?: return
        val obj = JSONObject()
            .put("id", c.id).put("nombre", c.nombre)
            .put("pin", c.pin ?: JSONObject.NULL)
            .put("activo", c.activo).put("creado", c.creado)
        if (update) Api.actualizarCajero(token, c.id, obj)
        else Api.crearCajero(token, obj)
    }

    fun toggleCajero(c: Cajero) = viewModelScope.launch {
        // Flips activo on a copy. The copy is stored and then sent as an update, not a create.
        val nuevo = c.copy(activo = !c.activo)
        dao.upsertCajero(nuevo)
        pushCajeroRemoto(nuevo, update = true)
        respaldoAuto()
    }

    /** Abre una caja. Validaciones separadas: 'ya hay una caja abierta' vs 'cajero no existe'. Devuelve null si OK o un mensaje de error. */
    suspend fun abrirCaja(cajeroId: String, fondoInicial: Double): String? {
        // Checks run in this order, so an existing open caja is reported before a missing cashier
        // or a negative fund.
        if (dao.listCajas().any { it.fechaCierre == null }) return "Ya hay una caja abierta"
        // The returned cashier is discarded; this line only checks that the cashier exists.
        dao.getCajero(cajeroId) ?: return "Cajero no existe"
        if (fondoInicial < 0.0) return "Fondo inválido"
        // Gets a fresh random id and opens at the current time, which is later used as the start
        // of the cash-flow window.
        val caja = Caja(UUID.randomUUID().toString(), cajeroId, fondoInicial, System.currentTimeMillis())
        dao.upsertCaja(caja)
        _cuentaToken.value?.let { token ->
            val obj = JSONObject().put("id", caja.id).put("cajero_id", caja.cajeroId)
                .put("fondo_inicial", caja.fondoInicial).put("fecha_apertura", caja.fechaApertura)
            Api.abrirCaja(token, obj)
        }
        respaldoAuto(); return null
    }

    /** Flujo neto (efectivo) desde la apertura de la caja abierta hasta ahora. */
    suspend fun flujoEfectivoActual(apertura: Long): Double {
        val now = System.currentTimeMillis()
        return dao.flujoEfectivoEnVentana(apertura, now)
    }

    /** Cierra la caja abierta con el efectivo contado; devuelve la caja cerrada (o null si no había). */
    suspend fun cerrarCaja(conteoFinal: Double, nota: String?): Caja? {
        // Returns null without writing anything when no caja is open.
        val abierta = dao.listCajas().firstOrNull { it.fechaCierre == null } ?: return null
        val ahora = System.currentTimeMillis()
        val flujo = dao.flujoEfectivoEnVentana(abierta.fechaApertura, ahora)
        // For example, fondoInicial 100 plus flujo 250 gives esperado 350. A count of 340 then
        // gives diferencia -10, a shortfall; a positive value means a surplus.
        val esperado = abierta.fondoInicial + flujo
        val diferencia = conteoFinal - esperado
        // A blank nota is stored as null and sent as JSON null.
        val cerrada = abierta.copy(
            fechaCierre = ahora, conteoFinal = conteoFinal, esperado = esperado,
            diferencia = diferencia, nota = nota?.takeIf { it.isNotBlank() }
        )
        dao.upsertCaja(cerrada)
        _cuentaToken.value?.let { token ->
            val obj = JSONObject().put("conteo_final", conteoFinal).put("esperado", esperado)
                .put("diferencia", diferencia).put("nota", cerrada.nota ?: JSONObject.NULL)
            Api.cerrarCaja(token, cerrada.id, obj)
        }
        respaldoAuto(); return cerrada
    }

    fun deleteCaja(id: String) = viewModelScope.launch {
        dao.deleteCaja(id)
        _cuentaToken.value?.let { Api.eliminarCaja(it, id) }
    }

    // === Compras ===

    val compras: Flow<List<Compra>> = dao.allCompras()
    /** Total comprado en el mes en curso. */
    fun comprasMes(): Flow<Double> = dao.totalComprasDesde(inicioMesMs())

    fun addCompra(monto: Double, nota: String? = null) = viewModelScope.launch {
        // Zero or negative amounts are dropped silently, with no write and no push.
        if (monto <= 0.0) return@launch
        val c = Compra(monto = monto, nota = nota?.takeIf { it.isNotBlank() })
        dao.insertCompra(c)
        _cuentaToken.value?.let { Api.crearCompra(it, JSONObject().put("id", c.id).put("monto", c.monto).put("nota", c.nota ?: JSONObject.NULL).put("fecha", c.fecha)) }
        respaldoAuto()
    }

    fun deleteCompra(c: Compra) = viewModelScope.launch {
        dao.deleteCompra(c.id)
        _cuentaToken.value?.let { Api.borrarCompra(it, c.id) }
        respaldoAuto()
    }


}

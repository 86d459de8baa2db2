/*
 * Saves a purchase locally first and, only when an account token is set, also sends it with
 * Api.crearCompra before calling respaldoAuto.
 */
package com.zenrefen.fiado.ui

import com.zenrefen.fiado.Api
import com.zenrefen.fiado.data.Compra
import java.util.UUID
import org.json.JSONObject

suspend fun FiadoViewModel.addCompra(monto: Double, nota: String?) {
    // Zero or negative amounts are dropped with no write at all.
    if (monto <= 0) return
    val compra = Compra(
        id = UUID.randomUUID().toString(),
        monto = monto,
        nota = nota?.trim()?.takeIf { it.isNotBlank() },
        fecha = System.currentTimeMillis()
    )
    dao.upsertCompra(compra)
    // With no token the purchase stays local only, and a null nota is sent as JSONObject.NULL.
    _cuentaToken.value?.let { token ->
        Api.crearCompra(token, JSONObject()
            .put("id", compra.id)
            .put("monto", compra.monto)
            .put("nota", compra.nota ?: JSONObject.NULL)
            .put("fecha", compra.fecha)
        )
    }
    respaldoAuto()
}

/*
 * Saves an expense locally and sends it with Api.crearGasto when a token exists; unlike addCompra
 * it never calls respaldoAuto.
 */
package com.zenrefen.fiado.ui

import com.zenrefen.fiado.Api
import com.zenrefen.fiado.data.Gasto
import java.util.UUID
import org.json.JSONObject

suspend fun FiadoViewModel.addGasto(monto: Double, categoria: String, nota: String?) {
    if (monto <= 0) return
    // The category is uppercased, then trimmed, and a whitespace-only one becomes OTRO, so " food
    // " gives FOOD.
    val g = Gasto(
        UUID.randomUUID().toString(),
        monto,
        categoria.uppercase().trim().ifBlank { "OTRO" },
        nota?.trim()?.takeIf { it.isNotBlank() },
        System.currentTimeMillis()
    )
    dao.upsertGasto(g)
    _cuentaToken.value?.let { token ->
        Api.crearGasto(token, JSONObject().put("id", g.id).put("monto", g.monto)
            .put("categoria", g.categoria).put("nota", g.nota ?: JSONObject.NULL)
            .put("fecha", g.fecha))
    }
}

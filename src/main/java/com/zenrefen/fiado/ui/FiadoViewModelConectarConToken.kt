/*
 * Checks the token with Api.getCuenta, saves it, imports any server data, then applies the plan
 * and calls sincronizarCajaRemota.
 */
package com.zenrefen.fiado.ui

import com.zenrefen.fiado.Api

suspend fun FiadoViewModel.conectarConToken(token: String, onResult: (Boolean) -> Unit) {
    val t = token.trim()
    val cuenta = Api.getCuenta(t)
    // An unknown token reports false and leaves prefs and _cuentaToken unchanged.
    if (cuenta == null) { onResult(false); return }
    prefs.edit().putString("cuenta_token", t).apply()
    _cuentaToken.value = t
    // Importar los datos del servidor, si los hay, antes de aplicar el plan.
    Api.bajarSync(t)?.let { importarJson(it) }
    aplicarPlanServidor(cuenta)
    sincronizarCajaRemota()
    onResult(true)
}

/*
 * Logs in and, on success, wipes local data and stores the token and email in prefs and in state.
 * It then imports the server copy, applies the server plan and syncs the register before reporting
 * success.
 */
package com.zenrefen.fiado.ui

import com.zenrefen.fiado.Api

internal suspend fun FiadoViewModel.iniciarSesion(
    email: String, password: String, onResult: (Boolean, String?) -> Unit
) {
    val res = Api.login(email.trim(), password, deviceId())
    // A missing token means failure, so nothing local is touched and the server's error is passed
    // on.
    if (res.token == null) { onResult(false, res.error); return }
    // Vínculo de la cuenta: se limpian los datos locales y se baja la copia
    // guardada.
    limpiarDatosLocales()
    prefs.edit()
        .putString("cuenta_token", res.token)
        .putString("cuenta_email", email.trim())
        .apply()
    _cuentaToken.value = res.token
    _cuentaEmail.value = email.trim()
    Api.bajarSync(res.token)?.let { importarJson(it) }
    // El plan se toma de la cuenta en el servidor.
    Api.getCuenta(res.token)?.let { aplicarPlanServidor(it) }
    // Se sincroniza la caja con el servidor y se espera antes de avisar.
    sincronizarCajaRemota()
    onResult(true, null)
}

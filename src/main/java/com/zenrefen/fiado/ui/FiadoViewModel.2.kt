package com.zenrefen.fiado.ui

import android.app.Application
import android.content.SharedPreferences
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenrefen.fiado.Api
import com.zenrefen.fiado.Respaldo
import com.zenrefen.fiado.data.FiadoDao
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Keeps the account session (token and email) both in SharedPreferences and in state flows. Every
 * sign-in path either clears or restores local data around that session, so rows from different
 * accounts are not mixed.
 */
class FiadoViewModel(application: Application) : AndroidViewModel(application) {
    private val dao: FiadoDao
    private val prefs: SharedPreferences
    /**
     * The business name is read once at construction. A blank value makes registrarse and
     * crearCuentaNube send "Mi colmado" instead.
     */
    private val _negocio = MutableStateFlow(prefs.getString("nombre_negocio", "") ?: "")
    /**
     * Holds whatever text Api.subirSync returns after an automatic backup. It stays null until the
     * first upload finishes.
     */
    private val _avisoLimite = MutableStateFlow<String?>(null)
    /**
     * A null token means there is no cloud account. respaldoAuto and sincronizarNube return early
     * in that case.
     */
    private val _cuentaToken = MutableStateFlow(prefs.getString("cuenta_token", null))
    private val _cuentaEmail = MutableStateFlow(prefs.getString("cuenta_email", null))

    // Respaldo automático: si hay cuenta, guarda el respaldo en un archivo local y lo
    // sube al servidor; la respuesta del servidor queda como aviso de límite.
    private fun respaldoAuto() {
        // The token is read before the coroutine starts, so a backup started just before
        // desconectarNube still uploads with the old token.
        val token = _cuentaToken.value ?: return
        viewModelScope.launch {
            val json = exportarJson()
            // The local file is written before the network call runs, so the phone keeps a copy
            // even if the upload never completes.
            Respaldo.guardar(getApplication(), json)
            _avisoLimite.value = Api.subirSync(token, json)
        }
    }

    // Recuperación: baja el respaldo del servidor (si hay cuenta) o, si no hay, lee el
    // archivo local, y lo importa.
    private suspend fun restaurarAuto() {
        // With a token but a null result from bajarSync, the elvis falls through to the local
        // file. Without a token, only the local file is read. If both give null, nothing is
        // imported.
        val json = _cuentaToken.value?.let { Api.bajarSync(it) } ?: Respaldo.leer(getApplication())
        if (json != null) { importarJson(json) }
    }

    val cuentaToken: StateFlow<String?> = _cuentaToken
    val cuentaEmail: StateFlow<String?> = _cuentaEmail
    /**
     * Falls back to "android" when ANDROID_ID is null, so the server always receives a non-null
     * device id.
     */
    private fun deviceId(): String =
        Settings.Secure.getString(getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID) ?: "android"

    /** Borra clientes, planes y gastos locales (antes de entrar a otra cuenta, para no mezclar). */
    private suspend fun limpiarDatosLocales() {
        dao.borrarTodosClientes(); dao.borrarTodosPlanes(); dao.borrarTodosGastos()
    }

    /** Crea una cuenta nueva (email + clave) y entra a esa cuenta. */
    fun registrarse(email: String, password: String, onResult: (Boolean, String?) -> Unit) = viewModelScope.launch {
        val nombre = _negocio.value.ifBlank { "Mi colmado" }
        val r = Api.registro(email.trim(), password, nombre, deviceId())
        // A null token means failure. Local data and prefs are left untouched, and the server's
        // error text goes to the callback.
        if (r.token == null) { onResult(false, r.error); return@launch }
        // Local data is cleared only after the server accepted the request, so a failed attempt
        // keeps the phone's data.
        limpiarDatosLocales()
        // apply() writes asynchronously. The flows are set right after, so the UI sees the account
        // without waiting on disk.
        prefs.edit().putString("cuenta_token", r.token).putString("cuenta_email", email.trim()).apply()
        _cuentaToken.value = r.token; _cuentaEmail.value = email.trim()
        onResult(true, null)
    }

    /** Abre sesión en una cuenta existente y baja sus datos. */
    fun iniciarSesion(email: String, password: String, onResult: (Boolean, String?) -> Unit) = viewModelScope.launch {
        val r = Api.login(email.trim(), password, deviceId())
        if (r.token == null) { onResult(false, r.error); return@launch }
        limpiarDatosLocales()
        prefs.edit().putString("cuenta_token", r.token).putString("cuenta_email", email.trim()).apply()
        _cuentaToken.value = r.token; _cuentaEmail.value = email.trim()
        // Unlike registrarse, login refills the wiped tables. Because the token is already set,
        // restaurarAuto tries the server first.
        restaurarAuto()
        onResult(true, null)
    }

    /** Crea una cuenta en la nube con un token anónimo. */
    fun crearCuentaNube(onResult: (Boolean, String?) -> Unit) = viewModelScope.launch {
        val nombre = _negocio.value.ifBlank { "Mi colmado" }
        val r = Api.crearCuenta(nombre, deviceId())
        if (r != null) {
            // r.first is stored as cuenta_id and r.second as the token. No email is saved on this
            // path.
            prefs.edit().putString("cuenta_token", r.second).putString("cuenta_id", r.first).apply()
            _cuentaToken.value = r.second
            // respaldoAuto launches its own coroutine, so onResult fires before the upload
            // finishes.
            respaldoAuto()   // sube los datos al servidor de entrada
            onResult(true, r.second)
        } else onResult(false, null)
    }

    /** Conecta con un token que el usuario pega a mano. */
    fun conectarConToken(token: String, onResult: (Boolean) -> Unit) = viewModelScope.launch {
        val cuenta = Api.getCuenta(token)
        if (cuenta == null) { onResult(false); return@launch }
        // The token is saved only after getCuenta returns an account, so an invalid pasted token
        // changes nothing.
        prefs.edit().putString("cuenta_token", token).apply()
        _cuentaToken.value = token
        aplicarPlanServidor(cuenta)
        restaurarAuto()
        onResult(true)
    }

    /** Sincroniza ahora: baja el plan y empuja la caja pendiente al servidor. */
    fun sincronizarNube(onResult: (Boolean) -> Unit) = viewModelScope.launch {
        val token = _cuentaToken.value ?: run { onResult(false); return@launch }
        val cuenta = Api.getCuenta(token)
        // A failed plan fetch still lets the cash sync and backup run. Only the callback reports
        // false.
        cuenta?.let { aplicarPlanServidor(it) }
        sincronizarCajaRemota()
        respaldoAuto()   // sube el respaldo al servidor también
        onResult(cuenta != null)
    }

    /** Cierra esta cuenta (los datos del negocio se quedan en el teléfono). */
    fun desconectarNube() {
        // Also removes cuenta_id, which only crearCuentaNube writes. Business data stays on the
        // phone until registrarse or iniciarSesion wipe it.
        prefs.edit().remove("cuenta_token").remove("cuenta_id").remove("cuenta_email").apply()
        _cuentaToken.value = null; _cuentaEmail.value = null
    }
}

/*
 * Exposes the app's data and settings to the UI. Room queries from the dao feed flows for clients,
 * balances, pawns, cash boxes, purchases and expenses. StateFlows mirrored from SharedPreferences
 * hold the business name, theme, loan rate, plan and account. Each setter writes the store (Room
 * as well, for the name) and updates its MutableStateFlow, so the UI changes at once. Plan state
 * lives in the prefs keys "plan", "plan_vence_ms" and "plan_desde": venceMsGuardado, planVigente
 * and calcVence read them, while setPlan and the second init keep _plan, _perpetuo and _vence in
 * step. The account token lives in the prefs key "cuenta_token"; with it, each change is backed up
 * (respaldoAuto) and cashier, box, purchase and expense changes are pushed to the server.
 */
package com.zenrefen.fiado.ui

import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenrefen.fiado.Api
import com.zenrefen.fiado.Plan
import com.zenrefen.fiado.Respaldo
import com.zenrefen.fiado.TemaModo
import com.zenrefen.fiado.data.Caja
import com.zenrefen.fiado.data.CajaConCajero
import com.zenrefen.fiado.data.Cajero
import com.zenrefen.fiado.data.Categoria
import com.zenrefen.fiado.data.Cliente
import com.zenrefen.fiado.data.Compra
import com.zenrefen.fiado.data.ConfigEntry
import com.zenrefen.fiado.data.Cuota
import com.zenrefen.fiado.data.EmpenoItem
import com.zenrefen.fiado.data.Faltante
import com.zenrefen.fiado.data.FiadoDatabase
import com.zenrefen.fiado.data.Gasto
import com.zenrefen.fiado.data.Movimiento
import com.zenrefen.fiado.data.PlanCuotas
import com.zenrefen.fiado.data.SaldoCategoria
import com.zenrefen.fiado.data.TipoMovimiento
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * View model de la app: flujos de datos, ajustes, plan y estado de la cuenta.
 */
class FiadoViewModel(app: Application) : AndroidViewModel(app) {

    private companion object {
        /** Vencimiento guardado que marca un plan sin vencimiento. */
        @Deprecated("Valor de vencimiento sin límite")
        const val PERPETUO = -1L
    }

    /**
     * These are the two stores every other member reads or writes; the business name is kept in
     * both.
     */
    internal val dao = FiadoDatabase.get(app).dao()
    internal val prefs = app.getSharedPreferences("ajustes", Context.MODE_PRIVATE)

    /**
     * Read once from prefs; a null token means no signed-in account and blocks activarPlan.
     * respaldoAuto, sincronizarNube and every remote push return early in that case.
     */
    internal val _cuentaToken = MutableStateFlow(prefs.getString("cuenta_token", null))
    val cuentaToken: StateFlow<String?> = _cuentaToken.asStateFlow()
    internal val _cuentaEmail = MutableStateFlow(prefs.getString("cuenta_email", null))
    val cuentaEmail: StateFlow<String?> = _cuentaEmail.asStateFlow()

    // ---------- Clientes y saldos ----------
    val clientes = dao.clientesConSaldo()
    val totalPorCobrar = dao.totalPorCobrar()

    /**
     * The month start is computed once, when the view model is built, so both totals count from
     * 00:00 on day 1 of the month current at construction.
     */
    val cobradoMes = dao.cobradoDesde(inicioMesMs())
    val fiadoMes = dao.fiadoDesde(inicioMesMs())

    /**
     * Zeroes every field below the day in the default time zone; called on 17 March at
     * 15:42:10.500, it returns the epoch millis of 1 March 00:00:00.000 local.
     */
    private fun inicioMesMs(): Long {
        val cal = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /** Nombre del negocio; vacío por defecto. */
    private val _negocio = MutableStateFlow(prefs.getString("negocio", "") ?: "")
    val negocio: StateFlow<String> = _negocio.asStateFlow()

    /**
     * Runs in viewModelScope, so the work stops when the view model is cleared. The name is
     * settled first. Only with a stored account token is the server plan fetched and applied;
     * without one the launch returns before sincronizarCajaRemota runs.
     */
    init {
        viewModelScope.launch {
            // El nombre guardado en Room manda; si no hay, se migra el de prefs.
            val guardado = dao.getConfig("negocio")
            if (guardado != null) {
                _negocio.value = guardado
            } else {
                // A blank or missing prefs name is never copied into Room, so getConfig stays null
                // and this migration is attempted again on the next creation.
                val viejo = prefs.getString("negocio", "")?.trim() ?: ""
                if (viejo.isNotEmpty()) {
                    dao.setConfig(ConfigEntry("negocio", viejo))
                    _negocio.value = viejo
                }
            }
            if (_cuentaToken.value == null) return@launch
            _cuentaToken.value?.let { t ->
                Api.getCuenta(t)?.let { aplicarPlanServidor(it) }
            }
            sincronizarCajaRemota()
        }
    }

    /** Se guarda en Room (config) y también en prefs. */
    fun setNegocio(nombre: String) {
        // The trimmed name reaches the flow immediately. The Room write is launched asynchronously
        // and prefs uses apply, so both stores catch up after the UI already shows the value.
        val t = nombre.trim()
        _negocio.value = t
        viewModelScope.launch { dao.setConfig(ConfigEntry("negocio", t)) }
        prefs.edit().putString("negocio", t).apply()
    }

    /** Tema de la app. */
    private val _tema = MutableStateFlow(
        runCatching { TemaModo.valueOf(prefs.getString("tema", TemaModo.SISTEMA.name)!!) }
            .getOrDefault(TemaModo.SISTEMA)
    )
    /**
     * If the stored name is missing or not a TemaModo constant, valueOf throws; runCatching turns
     * that into SISTEMA.
     */
    val tema: StateFlow<TemaModo> = _tema.asStateFlow()
    fun setTema(modo: TemaModo) {
        prefs.edit().putString("tema", modo.name).apply()
        _tema.value = modo
    }

    /** Tasa de interés de los préstamos (20 por defecto). */
    private val _tasaPrestamo = MutableStateFlow(
        prefs.getFloat("tasa_prestamo", 20f).toDouble()
    )
    val tasaPrestamo: StateFlow<Double> = _tasaPrestamo.asStateFlow()
    /**
     * The rate is persisted as a Float, so after a restart a Double with more precision than a
     * float comes back rounded; the flow keeps the exact value until then.
     */
    fun setTasaPrestamo(tasa: Double) {
        prefs.edit().putFloat("tasa_prestamo", tasa.toFloat()).apply()
        _tasaPrestamo.value = tasa
    }

    // ---------- Planes: canje de códigos y vencimiento ----------

    private val duracionMs = 30L * 24 * 3600_000L

    // Vencimiento guardado: -1 = sin vencimiento (perpetuo); 0 = sin fecha
    // guardada; si solo hay "plan_desde", vence 30 días después de esa fecha.
    private fun venceMsGuardado(): Long = when {
        // An explicit plan_vence_ms always wins, including -1. plan_desde is used only when that
        // key is absent; plan_desde = 1,000,000 gives 1,000,000 + 2,592,000,000 = 2,593,000,000.
        prefs.contains("plan_vence_ms") -> prefs.getLong("plan_vence_ms", 0L)
        prefs.getLong("plan_desde", 0L) > 0L ->
            prefs.getLong("plan_desde", 0L) + duracionMs // plan anterior (por 30 días)
        else -> 0L
    }

    /**
     * Built from planVigente, so an expired paid plan already starts here as GRATIS.
     */
    private val _plan = MutableStateFlow(planVigente())
    val plan: StateFlow<Plan> = _plan.asStateFlow()
    // Fecha de vencimiento del plan; null si no vence.
    private val _vence = MutableStateFlow<Long?>(null)
    val vence: StateFlow<Long?> = _vence.asStateFlow()

    // Plan sin vencimiento (vencimiento guardado = -1).
    private val _perpetuo = MutableStateFlow(false)
    val perpetuo: StateFlow<Boolean> = _perpetuo.asStateFlow()

    val numClientes = dao.contarClientes()

    init {
        // Un plan que ya pasó a gratis se guarda también como gratis.
        if (_plan.value == Plan.GRATIS && prefs.getString("plan", "GRATIS") != "GRATIS") {
            prefs.edit().putString("plan", "GRATIS").remove("plan_vence_ms").remove("plan_desde").apply()
        }
        // Perpetual needs a paid plan and a stored expiry of exactly -1.
        _perpetuo.value = _plan.value != Plan.GRATIS && venceMsGuardado() == -1L
        _vence.value = calcVence()
    }

    /**
     * Aviso de tope alcanzado o de respaldo no subido (mensaje a mostrar); se cierra en memoria.
     * Holds whatever text Api.subirSync returns after an automatic backup.
     */
    private val _avisoLimite = MutableStateFlow<String?>(null)
    val avisoLimite: StateFlow<String?> = _avisoLimite.asStateFlow()
    fun cerrarAvisoLimite() { _avisoLimite.value = null }

    val saldosCategoria: Flow<List<SaldoCategoria>> = dao.saldosCategoria()
    val empenos: Flow<List<EmpenoItem>> = dao.empenosActivos()
    val faltantes: Flow<List<Faltante>> = dao.faltantes()
    val cajerosActivos: Flow<List<Cajero>> = dao.cajerosActivos()
    val cajerosTodos: Flow<List<Cajero>> = dao.cajerosTodos()
    val cajaActiva: Flow<CajaConCajero?> = dao.cajaActiva()
    val historialCajas: Flow<List<CajaConCajero>> = dao.historialCajas()
    val compras: Flow<List<Compra>> = dao.compras()
    val gastos: Flow<List<Gasto>> = dao.gastos()

    /**
     * Null covers three cases: a free plan, a perpetual plan (-1, not positive) and no stored date
     * (0).
     */
    private fun calcVence(): Long? = when {
        _plan.value == Plan.GRATIS -> null
        venceMsGuardado() > 0L -> venceMsGuardado()
        else -> null // sin vencimiento
    }

    /**
     * With vence = 10,000,000 the plan holds through 13,600,000 (vence plus one hour) and becomes
     * GRATIS from 13,600,001.
     */
    internal fun planVigente(): Plan {
        val p = runCatching {
            Plan.valueOf(prefs.getString("plan", Plan.GRATIS.name)!!)
        }.getOrDefault(Plan.GRATIS)
        if (p == Plan.GRATIS) return Plan.GRATIS
        val vence = venceMsGuardado()
        if (vence == -1L) return p // sin vencimiento
        if (vence <= 0L) return p // sin fecha guardada
        // Una hora de gracia tras el vencimiento
        return if (System.currentTimeMillis() > vence + 60L * 60_000L) {
            Plan.GRATIS
        } else p
    }

    /**
     * Clearing plan_desde stops the older start date from counting. A paid plan always gets 30
     * days from now, with source "codigo"; GRATIS removes the expiry and source instead.
     */
    private fun setPlan(p: Plan) {
        val e = prefs.edit()
            .putString("plan", p.name)
            .remove("plan_desde")
        if (p == Plan.GRATIS) e.remove("plan_vence_ms").remove("plan_fuente")
        else e.putLong("plan_vence_ms", System.currentTimeMillis() + duracionMs)
            .putString("plan_fuente", "codigo")
        e.apply()
        _plan.value = p
        _perpetuo.value = false // un plan nuevo empieza con vencimiento normal
        _vence.value = calcVence()
    }

    /** Canjea un código en el servidor y aplica el plan; devuelve el plan o un mensaje de error. */
    suspend fun activarPlan(codigo: String): Pair<Plan?, String?> {
        // Without a token there is no server call, and the message is returned as the error.
        val t = _cuentaToken.value
            ?: return null to "Para activar un plan primero inicia sesi\u00f3n con tu cuenta (Ajustes \u203a Cuenta)."
        val c = codigo.trim()
        val (o, error) = Api.canjearCodigo(t, c)
        // A null result passes the error from Api through unchanged.
        if (o == null) return null to error
        aplicarPlanServidor(o)
        // Read after aplicarPlanServidor, so respaldo is taken from the plan the server just
        // granted.
        val p = _plan.value
        if (!p.respaldo) return p to null
        // Plan con respaldo: sin clientes en este dispositivo se restaura el
        // respaldo; con clientes, se respaldan.
        val sinDatos = dao.todosClientes().isEmpty()
        if (sinDatos) restaurarAuto() else respaldoAuto()
        return p to null
    }

    /** Vuelve al plan gratis de inmediato (los clientes no se borran). */
    fun bajarAGratis() = setPlan(Plan.GRATIS)

    // ---------- Cuenta en la nube: sesión, respaldo y restauración ----------
    // Keeps the account session (token and email) both in SharedPreferences and in state flows.
    // Every sign-in path either clears or restores local data around that session, so rows from
    // different accounts are not mixed.

    // Respaldo automático: si hay cuenta, guarda el respaldo en un archivo local y lo
    // sube al servidor; la respuesta del servidor queda como aviso de límite.
    internal fun respaldoAuto() {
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
    internal suspend fun restaurarAuto() {
        // With a token but a null result from bajarSync, the elvis falls through to the local
        // file. Without a token, only the local file is read. If both give null, nothing is
        // imported.
        val json = _cuentaToken.value?.let { Api.bajarSync(it) } ?: Respaldo.leer(getApplication())
        if (json != null) { importarJson(json) }
    }

    /**
     * Falls back to "android" when ANDROID_ID is null, so the server always receives a non-null
     * device id.
     */
    internal fun deviceId(): String =
        Settings.Secure.getString(getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID) ?: "android"

    /** Borra clientes, planes y gastos locales (antes de entrar a otra cuenta, para no mezclar). */
    internal suspend fun limpiarDatosLocales() {
        dao.borrarTodosClientes(); dao.borrarMovimientosSinCliente(); dao.borrarTodosPlanes(); dao.borrarTodosGastos()
    }

    /**
     * Crea una cuenta nueva (email + clave) y entra a esa cuenta. A blank business name makes
     * registrarse and crearCuentaNube send "Mi colmado" instead.
     */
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

    /**
     * Abre sesión en una cuenta existente y baja sus datos. On success it wipes local data, stores
     * the token and email in prefs and in state, imports the server copy (or the local file),
     * applies the server plan and syncs the register before reporting success.
     */
    fun iniciarSesion(email: String, password: String, onResult: (Boolean, String?) -> Unit) = viewModelScope.launch {
        val res = Api.login(email.trim(), password, deviceId())
        // A missing token means failure, so nothing local is touched and the server's error is passed
        // on.
        if (res.token == null) { onResult(false, res.error); return@launch }
        // Vínculo de la cuenta: se limpian los datos locales y se baja la copia
        // guardada.
        limpiarDatosLocales()
        prefs.edit()
            .putString("cuenta_token", res.token)
            .putString("cuenta_email", email.trim())
            .apply()
        _cuentaToken.value = res.token
        _cuentaEmail.value = email.trim()
        // Unlike registrarse, login refills the wiped tables. Because the token is already set,
        // restaurarAuto tries the server first.
        restaurarAuto()
        // El plan se toma de la cuenta en el servidor.
        Api.getCuenta(res.token)?.let { aplicarPlanServidor(it) }
        // Se sincroniza la caja con el servidor y se espera antes de avisar.
        sincronizarCajaRemota()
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

    /**
     * Conecta con un token que el usuario pega a mano. Checks the token with Api.getCuenta, saves
     * it, imports the server data (or the local file), then applies the plan and calls
     * sincronizarCajaRemota.
     */
    fun conectarConToken(token: String, onResult: (Boolean) -> Unit) = viewModelScope.launch {
        val t = token.trim()
        val cuenta = Api.getCuenta(t)
        // An unknown token reports false and leaves prefs and _cuentaToken unchanged.
        if (cuenta == null) { onResult(false); return@launch }
        prefs.edit().putString("cuenta_token", t).apply()
        _cuentaToken.value = t
        // Importar los datos del servidor, si los hay, antes de aplicar el plan.
        restaurarAuto()
        aplicarPlanServidor(cuenta)
        sincronizarCajaRemota()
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

    internal fun aplicarPlanServidor(o: JSONObject) {
        val efectivo = o.optString("plan_efectivo", "GRATIS")
        val nuevo = runCatching { Plan.valueOf(efectivo) }.getOrDefault(Plan.GRATIS)
        if (nuevo == Plan.GRATIS) {

            // Only drop the plan if it was granted by the server
            if (prefs.getString("plan_fuente", "") == "servidor") {
                prefs.edit().putString("plan", Plan.GRATIS.name)
                    .remove("plan_vence_ms").remove("plan_desde").remove("plan_fuente").apply()
                _plan.value = Plan.GRATIS
                _perpetuo.value = false
                _vence.value = null
            }
            return
        }
        // A missing or non-positive expiry means the plan never expires (-1)
        val fin = o.optLong("plan_vence_ms", 0L).takeIf { it > 0L } ?: -1L

        prefs.edit().putString("plan", nuevo.name)
            .putLong("plan_vence_ms", fin)
            .remove("plan_desde").putString("plan_fuente", "servidor").apply()
        _plan.value = nuevo
        _perpetuo.value = fin == -1L
        _vence.value = if (fin == -1L) null else fin
    }


    suspend fun exportarJson(): String {
        val clientes = dao.todosClientes()
        val movs = dao.todosMovimientos()
        val raiz = JSONObject().apply {
            put("version", 3)
            put("fecha", System.currentTimeMillis())
        }
        val clientesJson = JSONArray()
        clientes.forEach { c ->
            clientesJson.put(JSONObject().apply {
                put("id", c.id); put("nombre", c.nombre)
                put("telefono", c.telefono ?: JSONObject.NULL)
                put("limiteCredito", c.limiteCredito ?: JSONObject.NULL)
                put("categoria", c.categoria.name)

                put("prenda", c.prenda ?: JSONObject.NULL)
                put("valorPrenda", c.valorPrenda ?: JSONObject.NULL)
                put("fechaLimite", c.fechaLimite ?: JSONObject.NULL)
            })
        }
        val movimientosJson = JSONArray()
        movs.forEach { m ->
            movimientosJson.put(JSONObject().apply {
                put("clienteId", m.clienteId); put("tipo", m.tipo.name)
                put("categoria", m.categoria.name)
                put("monto", m.monto); put("nota", m.nota ?: JSONObject.NULL)
                put("fecha", m.fecha)

                put("prenda", m.prenda ?: JSONObject.NULL)
                put("valorPrenda", m.valorPrenda ?: JSONObject.NULL)
                put("fechaLimite", m.fechaLimite ?: JSONObject.NULL)
            })
        }

        val planes = dao.todosPlanes()
        val planesJson = JSONArray(); planes.forEach { p ->
            planesJson.put(JSONObject().apply {
                put("id", p.id); put("clienteId", p.clienteId); put("principal", p.principal)
                put("tasa", p.tasa); put("totalConInteres", p.totalConInteres)
                put("numCuotas", p.numCuotas); put("frecuencia", p.frecuencia)
                put("montoCuota", p.montoCuota); put("fechaCreacion", p.fechaCreacion)
            })
        }
        val cuotas = dao.todasCuotas(); val cuotasJson = JSONArray(); cuotas.forEach { q ->
            cuotasJson.put(JSONObject().apply {
                put("id", q.id); put("planId", q.planId); put("numero", q.numero)
                put("monto", q.monto); put("fechaVencimiento", q.fechaVencimiento)
                put("fechaPago", q.fechaPago ?: JSONObject.NULL); put("mora", q.mora)
            })
        }
        val cajeros = dao.listCajeros(); val cajerosJson = JSONArray(); cajeros.forEach { a ->
            cajerosJson.put(JSONObject().apply {
                put("id", a.id); put("nombre", a.nombre); put("pin", a.pin ?: JSONObject.NULL)
                put("activo", a.activo); put("creado", a.creado)
            })
        }
        val cajas = dao.listCajas(); val cajasJson = JSONArray(); cajas.forEach { j ->
            cajasJson.put(JSONObject().apply {
                put("id", j.id); put("cajeroId", j.cajeroId); put("fondoInicial", j.fondoInicial)
                put("fechaApertura", j.fechaApertura); put("fechaCierre", j.fechaCierre ?: JSONObject.NULL)
                put("conteoFinal", j.conteoFinal ?: JSONObject.NULL)
                put("esperado", j.esperado ?: JSONObject.NULL)
                put("diferencia", j.diferencia ?: JSONObject.NULL); put("nota", j.nota ?: JSONObject.NULL)
            })
        }
        val compras = dao.listCompras(); val comprasJson = JSONArray(); compras.forEach { r ->
            comprasJson.put(JSONObject().apply {
                put("id", r.id); put("monto", r.monto)
                put("nota", r.nota ?: JSONObject.NULL); put("fecha", r.fecha)
            })
        }

        raiz.put("clientes", clientesJson)
        raiz.put("movimientos", movimientosJson)
        raiz.put("planes_cuotas", planesJson)
        raiz.put("cuotas", cuotasJson)
        raiz.put("cajeros", cajerosJson)
        raiz.put("cajas", cajasJson)
        raiz.put("compras", comprasJson)
        return raiz.toString()
    }

    // ---------- Importación ----------
    // Restores a full backup from JSON text into the local database through the DAO. Clients are
    // imported first, then movements, then installment plans and their installments. Clients and
    // plans get new database IDs, and in-memory maps translate the backup IDs so that child records
    // attach to the re-inserted parents. Cashiers, purchases and cash sessions keep their own string
    // IDs. Any exception turns the result into false instead of propagating.

    /**
     * Importa un JSON de backup restaurando clientes y movimientos por completo:
     * primero los clientes (se re-generan IDs y se mapea el ID viejo al nuevo),
     * después cada movimiento usando el clienteId ya resuelto. Devuelve true si
     * el archivo era válido y la importación se completó.
     */
    suspend fun importarJson(texto: String): Boolean {
        // A missing required key, a malformed number or a failing DAO call throws, and the catch
        // below turns it into false; inserts done before the throw are not undone by this method.
        return try {
            val raiz = JSONObject(texto)
            // Both arrays are required, and they are read before anything is deleted, so a file
            // without them returns false and leaves existing data untouched.
            val clientesJson = raiz.getJSONArray("clientes")
            val movimientosJson = raiz.getJSONArray("movimientos")

            dao.borrarTodosClientes(); dao.borrarMovimientosSinCliente()

            // Maps backup client ID to the ID returned by insertCliente; e.g. backup client 7
            // inserted as row 12 gives mapaIds[7] = 12. If the backup repeats an ID, the later
            // client wins the entry.
            val mapaIds = HashMap<Long, Long>()
            for (i in 0 until clientesJson.length()) {
                val o = clientesJson.getJSONObject(i)
                val idViejo = o.getLong("id")
                val nuevo = Cliente(
                    nombre = o.getString("nombre"),
                    telefono = if (o.isNull("telefono")) null else o.getString("telefono"),
                    limiteCredito = if (o.isNull("limiteCredito")) null else o.getDouble("limiteCredito"),
                    categoria = runCatching {
                        // valueOf throws on an unknown name, so a missing or unrecognized
                        // categoria falls back to FIADO instead of failing the import.
                        Categoria.valueOf(
                            o.optString("categoria", Categoria.FIADO.name)
                        )
                    }.getOrDefault(Categoria.FIADO),
                    prenda = if (o.isNull("prenda")) null else o.getString("prenda"),
                    valorPrenda = if (o.isNull("valorPrenda")) null else o.getDouble("valorPrenda"),
                    fechaLimite = if (o.isNull("fechaLimite")) null else o.getLong("fechaLimite")
                )
                // The backup's own id is never written; the database assigns a fresh one.
                val idNuevo = dao.insertCliente(nuevo)
                mapaIds[idViejo] = idNuevo
            }

            for (i in 0 until movimientosJson.length()) {
                val o = movimientosJson.getJSONObject(i)
                val clienteIdViejo = o.getLong("clienteId")
                // Movements whose client is not in the backup are skipped silently rather than
                // failing.
                val clienteIdNuevo = mapaIds[clienteIdViejo] ?: continue
                val m = Movimiento(
                    clienteId = clienteIdNuevo,
                    tipo = TipoMovimiento.valueOf(o.getString("tipo")),
                    categoria = runCatching {
                        Categoria.valueOf(
                            o.optString("categoria", Categoria.FIADO.name)
                        )
                    }.getOrDefault(Categoria.FIADO),
                    monto = o.getDouble("monto"),
                    nota = if (o.isNull("nota")) null else o.getString("nota"),
                    fecha = o.getLong("fecha"),
                    prenda = if (o.isNull("prenda")) null else o.getString("prenda"),
                    valorPrenda = if (o.isNull("valorPrenda")) null else o.getDouble("valorPrenda"),
                    fechaLimite = if (o.isNull("fechaLimite")) null else o.getLong("fechaLimite")
                ).let { it.copy(conGarantia = it.tipo == TipoMovimiento.FIADO && it.categoria == Categoria.EMPENO) }
                dao.insertMovimiento(m)
            }

            // Planes de cuotas y sus cuotas. Se restauran después de clientes y
            // movimientos porque los planes dependen de clienteId. Si falta esta
            // clave se omite sin tirar la importación abajo.
            dao.borrarTodosPlanes()
            val mapaPlanesIds = HashMap<Long, Long>()
            // Optional key: older backups without planes_cuotas still import, they just end with
            // no plans.
            val planesJson = runCatching { raiz.getJSONArray("planes_cuotas") }.getOrNull()
            if (planesJson != null) {
                for (i in 0 until planesJson.length()) {
                    val o = planesJson.getJSONObject(i)
                    val planIdViejo = o.getLong("id")
                    // Plans for clients absent from mapaIds are dropped, and so, through
                    // mapaPlanesIds, are their installments.
                    val clienteIdNuevo = mapaIds[o.getLong("clienteId")] ?: continue
                    val plan = PlanCuotas(
                        clienteId = clienteIdNuevo,
                        principal = o.getDouble("principal"),
                        tasa = o.getDouble("tasa"),
                        totalConInteres = o.getDouble("totalConInteres"),
                        numCuotas = o.getInt("numCuotas"),
                        frecuencia = o.getString("frecuencia"),
                        montoCuota = o.getDouble("montoCuota"),
                        fechaCreacion = o.getLong("fechaCreacion")
                    )
                    val idNuevo = dao.insertPlanCuotas(plan)
                    // Old-to-new plan IDs, filled only for plans that were inserted, so
                    // installments below can point at the re-inserted plan.
                    mapaPlanesIds[planIdViejo] = idNuevo
                }
            }
            val cuotasJson = runCatching { raiz.getJSONArray("cuotas") }.getOrNull()
            if (cuotasJson != null) {
                val lista = mutableListOf<Cuota>()
                for (i in 0 until cuotasJson.length()) {
                    val o = cuotasJson.getJSONObject(i)
                    // An installment is kept only if its plan was inserted above; otherwise it is
                    // skipped.
                    val planIdNuevo = mapaPlanesIds[o.getLong("planId")] ?: continue
                    lista.add(
                        Cuota(
                            planId = planIdNuevo,
                            numero = o.getInt("numero"),
                            monto = o.getDouble("monto"),
                            fechaVencimiento = o.getLong("fechaVencimiento"),
                            fechaPago = if (o.isNull("fechaPago")) null else o.getLong("fechaPago"),
                            mora = o.optDouble("mora", 0.0)
                        )
                    )
                }
                // Installments are collected and inserted in one call; with no surviving entries
                // an empty list is passed.
                dao.insertCuotas(lista)
            }

            // Cajeros, compras y cajas. Se borran antes de restaurar: la
            // importación es de restaurar por completo (igual que clientes y
            // movimientos). Los IDs no se remapean. Van tolerantes a backups
            // sin estas claves, igual que planes.
            dao.borrarTodasCajas()
            // These tables are cleared even when the backup lacks the matching keys, so such a
            // backup leaves them empty.
            dao.borrarTodosCajeros()
            runCatching { raiz.getJSONArray("cajeros") }.getOrNull()?.let { cajerosJson ->
                for (i in 0 until cajerosJson.length()) {
                    val o = cajerosJson.getJSONObject(i)
                    // Cashier IDs are strings from the backup and are stored as given. No
                    // remapping is needed, so cajas can reference them directly.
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
            dao.borrarTodasCompras()
            runCatching { raiz.getJSONArray("compras") }.getOrNull()?.let { comprasJson ->
                for (i in 0 until comprasJson.length()) {
                    val o = comprasJson.getJSONObject(i)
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
            // Cajas were already cleared along with cajeros above. cajeroId is copied verbatim and
            // must match a cashier string ID from the same backup.
            runCatching { raiz.getJSONArray("cajas") }.getOrNull()?.let { cajasJson ->
                for (i in 0 until cajasJson.length()) {
                    val o = cajasJson.getJSONObject(i)
                    dao.upsertCaja(
                        Caja(
                            id = o.getString("id"),
                            cajeroId = o.getString("cajeroId"),
                            fondoInicial = o.getDouble("fondoInicial"),
                            fechaApertura = o.getLong("fechaApertura"),
                            fechaCierre = if (o.isNull("fechaCierre")) null else o.getLong("fechaCierre"),
                            conteoFinal = if (o.isNull("conteoFinal")) null else o.getDouble("conteoFinal"),
                            esperado = if (o.isNull("esperado")) null else o.getDouble("esperado"),
                            diferencia = if (o.isNull("diferencia")) null else o.getDouble("diferencia"),
                            nota = if (o.isNull("nota")) null else o.getString("nota")
                        )
                    )
                }
            }

            // Reached only if every step above completed without throwing.
            true
        } catch (_: Exception) {
            // Every failure collapses to false. Callers get no detail about which key or record
            // failed.
            false
        }
    }

    // ---------- Clientes, movimientos, planes y reporte ----------
    // Reads come back as flows straight from the DAO, and every write runs in viewModelScope. Each
    // write coroutine first awaits its DAO call and then calls respaldoAuto(), so that step always
    // follows a finished change. reporteCsv pulls the debtor rows once and formats them as CSV
    // text.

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
        dao.deleteCliente(c); dao.borrarMovimientosSinCliente()
        respaldoAuto()
    }

    /** Caja abierta ahora mismo, o null fuera de turno. */
    private suspend fun cajaAbiertaId(): String? = dao.listCajas().firstOrNull { it.fechaCierre == null }?.id

    /**
     * Saves a client movement, then calls respaldoAuto; pawn details are kept only for a FIADO
     * charge in category EMPENO, which is also marked as held against a pledge. A payment made
     * while a box is open carries that box's id.
     */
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
        // For any other tipo and categoria pair, prenda, valorPrenda and fechaLimite are stored as
        // null whatever the caller passes, and a blank prenda is null too.
        val esEmpeno = tipo == TipoMovimiento.FIADO && categoria == Categoria.EMPENO
        dao.insertMovimiento(
            Movimiento(
                clienteId = clienteId,
                tipo = tipo,
                categoria = categoria,
                monto = monto,
                nota = nota?.trim()?.takeIf { it.isNotBlank() },
                prenda = prenda?.trim()?.takeIf { esEmpeno && it.isNotBlank() },
                valorPrenda = if (esEmpeno) valorPrenda else null,
                fechaLimite = if (esEmpeno) fechaLimite else null,
                cajaId = if (tipo == TipoMovimiento.ABONO) cajaAbiertaId() else null,
                conGarantia = esEmpeno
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

    fun planesPorCliente(clienteId: Long): Flow<List<PlanCuotas>> = dao.planesPorCliente(clienteId)
    fun cuotasPorPlan(planId: Long): Flow<List<Cuota>> = dao.cuotasPorPlan(planId)

    /**
     * Creates an installment plan with flat interest and saves it. It then saves the plan's
     * installments under the returned plan id, so the plan must be saved first.
     */
    fun crearPlanCuotas(clienteId: Long, principal: Double, tasa: Double, numCuotas: Int, frecuencia: FrecuenciaCuota) = viewModelScope.launch {
        // Flat interest: principal 1000 at tasa 10 gives 1100, split evenly, so 4 installments are 275
        // each.
        val montoTotal = principal + tasa / 100.0 * principal
        val montoCuota = montoTotal / numCuotas
        val planId = dao.insertPlanCuotas(
            PlanCuotas(
                clienteId = clienteId, principal = principal, tasa = tasa,
                totalConInteres = montoTotal, numCuotas = numCuotas,
                frecuencia = frecuencia.name, montoCuota = montoCuota
            )
        )
        val msPorCuota = frecuencia.diasAprox * DIA_MS
        val base = System.currentTimeMillis()
        // Installment n falls due n periods after now, so a MENSUAL plan's first installment is 30
        // days out.
        val cuotas = (1..numCuotas).map {
            Cuota(
                planId = planId, numero = it, monto = montoCuota,
                fechaVencimiento = base + it * msPorCuota
            )
        }
        dao.insertCuotas(cuotas)
        respaldoAuto()
    }

    fun deletePlanCuotas(id: Long) = viewModelScope.launch {
        dao.deletePlanCuotas(id)
        respaldoAuto()
    }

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

    // ---------- Cuotas, faltantes y cajeros ----------
    // Paying an installment and undoing it are linked by a marker "[c:<id>]" at the start of the
    // payment movement's note, which the undo uses to find and delete that movement.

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
            monto = cuota.monto, nota = "$marca Cuota #${cuota.numero} del plan" +
                if (cuota.mora > 0.0) " (mora ${cuota.mora})" else "",
            fecha = ahora, cajaId = cajaAbiertaId()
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
    /** Inserts a trimmed missing-item name and ignores blank names, with no remote or backup call. */
    fun addFaltante(nombre: String) = viewModelScope.launch {
        val n = nombre.trim()
        if (n.isNotEmpty()) dao.insertFaltante(Faltante(nombre = n))
    }
    /**
     * Saves a copy with comprado inverted, so the passed object itself keeps its old value.
     */
    fun toggleFaltante(f: Faltante) = viewModelScope.launch { dao.updateFaltante(f.copy(comprado = !f.comprado)) }
    fun deleteFaltante(f: Faltante) = viewModelScope.launch { dao.deleteFaltante(f) }
    fun limpiarComprados() = viewModelScope.launch { dao.borrarComprados() }

    /**
     * Creates a cashier with a random UUID id and a blank PIN stored as null, saves it locally, then
     * calls pushCajeroRemoto and respaldoAuto.
     */
    fun addCajero(nombre: String, pin: String? = null) = viewModelScope.launch {
        val n = nombre.trim()
        if (n.isEmpty()) return@launch
        val cajero = Cajero(UUID.randomUUID().toString(), n, pin?.takeIf { it.isNotBlank() })
        dao.upsertCajero(cajero)
        // Passes false here and true from updateCajero, telling the remote push whether the
        // cashier is new or edited.
        pushCajeroRemoto(cajero, false)
        respaldoAuto()
    }
    fun updateCajero(c: Cajero) = viewModelScope.launch {
        dao.upsertCajero(c); pushCajeroRemoto(c, true); respaldoAuto()
    }

    // ---------- Cajas, cajeros y compras ----------
    // Keeps cash boxes, cashiers and purchases in a local database through the dao, and mirrors
    // each change to the remote Api only while _cuentaToken holds a token. Every mutation writes
    // locally first and pushes remotely afterwards, so local data stands even when there is no
    // token. Most mutations then call respaldoAuto. Only one caja may be open at a time, meaning
    // one whose fechaCierre is null.

    // Utilidades
    /** update=true actualiza el cajero remoto; si no, lo crea. El pin siempre va en el payload (null explícito si no hay). */
    internal suspend fun pushCajeroRemoto(c: Cajero, update: Boolean = false) {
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
    suspend fun flujoEfectivoActual(apertura: Long): Double =
        dao.flujoEfectivoEnVentana(apertura, System.currentTimeMillis())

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
            diferencia = diferencia, nota = nota?.takeIf { it.isNotBlank() }, estado = "CERRADA"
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
        respaldoAuto()
    }

    // === Compras ===

    /** Total comprado en el mes en curso. */
    fun comprasMes(): Flow<Double> = dao.totalComprasDesde(inicioMesMs())

    /**
     * Saves a purchase locally first and, only when an account token is set, also sends it with
     * Api.crearCompra before calling respaldoAuto.
     */
    fun addCompra(monto: Double, nota: String? = null) = viewModelScope.launch {
        // Zero or negative amounts are dropped with no write at all.
        if (monto <= 0) return@launch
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

    fun deleteCompra(c: Compra) = viewModelScope.launch {
        dao.deleteCompra(c.id)
        _cuentaToken.value?.let { Api.borrarCompra(it, c.id) }
        respaldoAuto()
    }

    // ---------- Gastos y sincronización de la caja ----------
    // Keeps the local expense list and pushes expense changes to the remote account, pulls remote
    // cashiers, cash boxes, purchases and expenses into the DAO, and builds totals for time windows.
    // Every write goes to the DAO first and then, only when an account token exists, to Api. Each
    // remote call reads the token's current value at that moment.

    /**
     * inicioMesMs() is evaluated once per call, so the returned flow keeps that start even after
     * the month rolls over; call again to move the window.
     */
    fun gastosMes(): Flow<Double> = dao.totalGastosDesde(inicioMesMs())

    /**
     * Saves an expense locally and sends it with Api.crearGasto when a token exists; unlike addCompra
     * it never calls respaldoAuto. An expense recorded while a box is open carries that box's id.
     */
    fun addGasto(monto: Double, categoria: String, nota: String? = null): Job =
        viewModelScope.launch {
            if (monto <= 0) return@launch
            // The category is uppercased, then trimmed, and a whitespace-only one becomes OTRO, so " food
            // " gives FOOD. A blank or whitespace-only note is stored as null.
            val g = Gasto(
                UUID.randomUUID().toString(),
                monto,
                categoria.uppercase().trim().ifBlank { "OTRO" },
                nota?.trim()?.takeIf { it.isNotBlank() },
                System.currentTimeMillis(),
                cajaAbiertaId()
            )
            dao.upsertGasto(g)
            // The remote push starts only after the local insert finishes; with a null token the
            // expense stays local only.
            _cuentaToken.value?.let { token ->
                Api.crearGasto(token, JSONObject().put("id", g.id).put("monto", g.monto)
                    .put("categoria", g.categoria).put("nota", g.nota ?: JSONObject.NULL)
                    .put("fecha", g.fecha))
            }
        }

    fun deleteGasto(id: String): Job =
        viewModelScope.launch {
            dao.deleteGasto(id)
            // Same order as adding: local delete first, then the remote delete only when a token
            // exists.
            _cuentaToken.value?.let { Api.borrarGasto(it, id) }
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
}

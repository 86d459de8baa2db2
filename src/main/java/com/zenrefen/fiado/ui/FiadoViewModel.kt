/*
 * Exposes the app's data and settings to the UI. Room queries from the dao feed flows for clients,
 * balances, pawns, cash boxes, purchases and expenses. StateFlows mirrored from SharedPreferences
 * hold the business name, theme, loan rate, plan and account. Each setter writes the store (Room
 * as well, for the name) and updates its MutableStateFlow, so the UI changes at once. Plan state
 * lives in the prefs keys "plan", "plan_vence_ms" and "plan_desde": venceMsGuardado, planVigente
 * and calcVence read them, while setPlan and the second init keep _plan, _perpetuo and _vence in
 * step.
 */
package com.zenrefen.fiado.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenrefen.fiado.Api
import com.zenrefen.fiado.data.CajaConCajero
import com.zenrefen.fiado.data.Cajero
import com.zenrefen.fiado.data.Compra
import com.zenrefen.fiado.data.ConfigEntry
import com.zenrefen.fiado.data.EmpenoItem
import com.zenrefen.fiado.data.Faltante
import com.zenrefen.fiado.data.FiadoDatabase
import com.zenrefen.fiado.data.Gasto
import com.zenrefen.fiado.data.SaldoCategoria
import java.util.Calendar
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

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
    private val dao = FiadoDatabase.get(app).dao()
    private val prefs = app.getSharedPreferences("ajustes", Context.MODE_PRIVATE)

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

    /** Aviso de tope alcanzado (mensaje a mostrar); se cierra en memoria. */
    private val _avisoLimite = MutableStateFlow<String?>(null)
    val avisoLimite: StateFlow<String?> = _avisoLimite.asStateFlow()
    fun cerrarAvisoLimite() { _avisoLimite.value = null }

    /**
     * Read once from prefs; a null token means no signed-in account and blocks activarPlan.
     */
    private val _cuentaToken = MutableStateFlow(prefs.getString("cuenta_token", null))
    val cuentaToken: StateFlow<String?> = _cuentaToken.asStateFlow()
    private val _cuentaEmail = MutableStateFlow(prefs.getString("cuenta_email", null))
    val cuentaEmail: StateFlow<String?> = _cuentaEmail.asStateFlow()

    val saldosCategoria: Flow<List<SaldoCategoria>> = dao.saldosCategoria()
    val empenos: Flow<List<EmpenoItem>> = dao.empenosActivos()
    val faltantes: Flow<List<Faltante>> = dao.faltantes()
    val cajerosActivos: Flow<List<Cajero>> = dao.cajerosActivos()
    val cajerosTodos: Flow<List<Cajero>> = dao.cajerosTodos()
    val cajaActiva: Flow<CajaConCajero> = dao.cajaActiva()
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
    private fun planVigente(): Plan {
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

}

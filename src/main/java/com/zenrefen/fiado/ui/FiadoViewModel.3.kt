package com.zenrefen.fiado.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.zenrefen.fiado.data.FiadoDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class FiadoViewModel(application: Application) : AndroidViewModel(application) {
    internal val dao = FiadoDatabase.get(application).fiadoDao()
    internal val prefs = application.getSharedPreferences("billetera_cliente", Context.MODE_PRIVATE)
    private val _plan = MutableStateFlow(resolverPlan(prefs))
    private val _vence = MutableStateFlow(prefs.getLong("plan_vence_ms", -1L).let { if (it == -1L) null else it })

    private val _perpetuo = MutableStateFlow(prefs.getString("plan", "") == "PREMIUM" && prefs.getLong("plan_vence_ms", 0) == -1L)

    private companion object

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
        val jC = JSONArray()
        clientes.forEach { c ->
            jC.put(JSONObject().apply {
                put("id", c.id); put("nombre", c.nombre)
                put("telefono", c.telefono ?: JSONObject.NULL)
                put("limiteCredito", c.limiteCredito ?: JSONObject.NULL)
                put("categoria", c.categoria.name)

                put("prenda", c.prenda ?: JSONObject.NULL)
                put("valorPrenda", c.valorPrenda ?: JSONObject.NULL)
                put("fechaLimite", c.fechaLimite ?: JSONObject.NULL)
            })
        }
        val jM = JSONArray()
        movs.forEach { m ->
            jM.put(JSONObject().apply {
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
        val jP = JSONArray(); planes.forEach { p ->
            jP.put(JSONObject().apply {
                put("id", p.id); put("clienteId", p.clienteId); put("principal", p.principal)
                put("tasa", p.tasa); put("totalConInteres", p.totalConInteres)
                put("numCuotas", p.numCuotas); put("frecuencia", p.frecuencia)
                put("montoCuota", p.montoCuota); put("fechaCreacion", p.fechaCreacion)
            })
        }
        val cuotas = dao.todasCuotas(); val jQ = JSONArray(); cuotas.forEach { q ->
            jQ.put(JSONObject().apply {
                put("id", q.id); put("planId", q.planId); put("numero", q.numero)
                put("monto", q.monto); put("fechaVencimiento", q.fechaVencimiento)
                put("fechaPago", q.fechaPago ?: JSONObject.NULL); put("mora", q.mora)
            })
        }
        val cajeros = dao.listCajeros(); val jA = JSONArray(); cajeros.forEach { a ->
            jA.put(JSONObject().apply {
                put("id", a.id); put("nombre", a.nombre); put("pin", a.pin ?: JSONObject.NULL)
                put("activo", a.activo); put("creado", a.creado)
            })
        }
        val cajas = dao.listCajas(); val jJ = JSONArray(); cajas.forEach { j ->
            jJ.put(JSONObject().apply {
                put("id", j.id); put("cajeroId", j.cajeroId); put("fondoInicial", j.fondoInicial)
                put("fechaApertura", j.fechaApertura); put("fechaCierre", j.fechaCierre ?: JSONObject.NULL)
                put("conteoFinal", j.conteoFinal ?: JSONObject.NULL)
                put("esperado", j.esperado ?: JSONObject.NULL)
                put("diferencia", j.diferencia ?: JSONObject.NULL); put("nota", j.nota ?: JSONObject.NULL)
            })
        }
        val compras = dao.listCompras(); val jR = JSONArray(); compras.forEach { r ->
            jR.put(JSONObject().apply {
                put("id", r.id); put("monto", r.monto)
                put("nota", r.nota ?: JSONObject.NULL); put("fecha", r.fecha)
            })
        }

        raiz.put("clientes", jC)
        raiz.put("movimientos", jM)
        raiz.put("planes_cuotas", jP)
        raiz.put("cuotas", jQ)
        raiz.put("cajeros", jA)
        raiz.put("cajas", jJ)
        raiz.put("compras", jR)
        return raiz.toString()
    }

}

/*
 * Restores a full backup from JSON text into the local database through the view model's DAO.
 * Clients are imported first, then movements, then installment plans and their installments.
 * Clients and plans get new database IDs, and in-memory maps translate the backup IDs so that
 * child records attach to the re-inserted parents. Cashiers, purchases and cash sessions keep
 * their own string IDs. Any exception turns the result into false instead of propagating.
 */
package com.zenrefen.fiado.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.zenrefen.fiado.data.Caja
import com.zenrefen.fiado.data.Cajero
import com.zenrefen.fiado.data.Categoria
import com.zenrefen.fiado.data.Cliente
import com.zenrefen.fiado.data.Compra
import com.zenrefen.fiado.data.Cuota
import com.zenrefen.fiado.data.FiadoDatabase
import com.zenrefen.fiado.data.Movimiento
import com.zenrefen.fiado.data.PlanCuotas
import com.zenrefen.fiado.data.TipoMovimiento
import org.json.JSONObject

class FiadoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The DAO comes from the database singleton for this application and is shared by every call
     * on this view model.
     */
    internal val dao = FiadoDatabase.getInstance(application).fiadoDao()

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

            dao.borrarTodosClientes()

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
                )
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
        } catch (e: Exception) {
            // Every failure collapses to false. Callers get no detail about which key or record
            // failed.
            false
        }
    }

}

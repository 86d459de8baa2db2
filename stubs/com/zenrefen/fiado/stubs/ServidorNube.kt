/*
 * Stand-in for the app's cloud backend (the service behind Api.kt), which is not available here.
 * It is a small, working HTTP server built on the JDK's com.sun.net.httpserver, bound to
 * 127.0.0.1 only. It serves exactly the routes Api.kt calls, with the same bodies, status codes
 * and {"error":"..."} replies. It is not the real service: everything lives in memory, accounts
 * are always on the free plan, and redeeming a code is always refused. Every answer is computed
 * from what was stored. Point the app at it with System.setProperty("fiado.api", servidor.url).
 */
package com.zenrefen.fiado.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Servidor de pruebas de la nube, en memoria y solo en loopback.
 *
 * [puerto] 0 elige un puerto libre. [limiteClientesGratis] es el máximo de clientes que acepta
 * PUT /sync en el plan gratis. [versionCode], [versionName], [notas] y [minVersionCode] son lo
 * que responde GET /version.
 */
class ServidorNube(
    private val puerto: Int = 0,
    private val limiteClientesGratis: Int = 50,
    private val versionCode: Int = 6,
    private val versionName: String = "1.5",
    private val notas: String = "",
    private val minVersionCode: Int = 1,
) {
    /** Una cuenta con sus datos; se sincroniza sobre sí misma. */
    private class Cuenta(val id: String, val nombre: String, val email: String?, val sal: String?, val hash: String?) {
        val cajeros = LinkedHashMap<String, JSONObject>()
        val cajas = LinkedHashMap<String, JSONObject>()
        val compras = LinkedHashMap<String, JSONObject>()
        val gastos = LinkedHashMap<String, JSONObject>()
        var snapshot: String? = null
    }

    /** Respuesta de error que corta el manejo de una petición. */
    private class ErrorHttp(val codigo: Int, mensaje: String) : Exception(mensaje)

    private val porEmail = ConcurrentHashMap<String, Cuenta>()
    private val porToken = ConcurrentHashMap<String, Cuenta>()
    private val azar = SecureRandom()
    @Volatile private var servidor: HttpServer? = null
    private var ejecutor: ExecutorService? = null

    /** URL base, p. ej. "http://127.0.0.1:8080". Solo tras [iniciar]. */
    val url: String
        get() = "http://127.0.0.1:" + (servidor ?: error("ServidorNube no iniciado")).address.port

    /** Arranca el servidor y devuelve this. */
    @Synchronized
    fun iniciar(): ServidorNube {
        check(servidor == null) { "ServidorNube ya iniciado" }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), puerto), 0)
        // Each request runs on a pool thread, so a slow one does not hold up the others.
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "servidor-nube").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { manejar(it) }
        s.start()
        servidor = s; ejecutor = pool
        return this
    }

    /** Detiene el servidor (los datos en memoria se pierden). */
    @Synchronized
    fun detener() {
        servidor?.stop(0); ejecutor?.shutdownNow()
        servidor = null; ejecutor = null
    }

    private fun manejar(ex: HttpExchange) {
        try {
            // The body is read before answering, so the connection can be reused.
            val cuerpo = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val (codigo, texto) = try {
                rutear(ex, cuerpo)
            } catch (e: ErrorHttp) {
                e.codigo to cuerpoError(e.message!!)
            } catch (_: JSONException) {
                400 to cuerpoError("JSON no válido.")
            } catch (e: Exception) {
                500 to cuerpoError("Error interno: ${e.message}")
            }
            val bytes = texto.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(codigo, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        } finally {
            ex.close()
        }
    }

    private fun cuerpoError(mensaje: String) = JSONObject().put("error", mensaje).toString()

    /** Devuelve (código HTTP, cuerpo) para la petición. */
    private fun rutear(ex: HttpExchange, cuerpo: String): Pair<Int, String> {
        val metodo = ex.requestMethod.uppercase()
        val partes = ex.requestURI.path.trim('/').split('/').filter { it.isNotEmpty() }
        val ruta = partes.joinToString("/")
        // Routes without a token come first; everything else needs a known bearer token.
        when (ruta) {
            "auth/registro" -> return soloPost(metodo) { registro(JSONObject(cuerpo)) }
            "auth/login" -> return soloPost(metodo) { login(JSONObject(cuerpo)) }
            "cuentas" -> return soloPost(metodo) { crearAnonima(JSONObject(cuerpo)) }
            "apk/fiado.apk" -> throw ErrorHttp(404, "Este servidor de pruebas no tiene APK.")
            "version" -> if (metodo == "GET") return 200 to version() else throw ErrorHttp(405, "Método no permitido.")
        }
        val cuenta = cuentaDe(ex)
        return synchronized(cuenta) {
            when {
                ruta == "cuenta" && metodo == "GET" -> 200 to infoCuenta(cuenta).toString()
                ruta == "cuenta/canjear" && metodo == "POST" -> canjear(JSONObject(cuerpo))
                ruta == "sync" && metodo == "PUT" -> subirSync(cuenta, cuerpo)
                ruta == "sync" && metodo == "GET" ->
                    cuenta.snapshot?.let { 200 to it } ?: throw ErrorHttp(404, "No hay respaldo en la nube.")
                ruta == "cajeros" && metodo == "GET" -> 200 to lista(cuenta.cajeros.values)
                ruta == "cajeros" && metodo == "POST" -> crearCajero(cuenta, JSONObject(cuerpo))
                partes.size == 2 && partes[0] == "cajeros" && metodo == "PUT" ->
                    actualizarCajero(cuenta, partes[1], JSONObject(cuerpo))
                ruta == "cajas" && metodo == "GET" -> 200 to lista(cuenta.cajas.values)
                ruta == "cajas" && metodo == "POST" -> abrirCaja(cuenta, JSONObject(cuerpo))
                ruta == "cajas/activa" && metodo == "GET" -> 200 to (cajaAbierta(cuenta)?.toString() ?: "null")
                partes.size == 3 && partes[0] == "cajas" && partes[2] == "cerrar" && metodo == "POST" ->
                    cerrarCaja(cuenta, partes[1], JSONObject(cuerpo))
                partes.size == 2 && partes[0] == "cajas" && metodo == "DELETE" ->
                    borrar(cuenta.cajas, partes[1], "Caja no encontrada.")
                ruta == "compras" && metodo == "GET" -> 200 to lista(cuenta.compras.values)
                ruta == "compras" && metodo == "POST" -> crearMovimiento(cuenta.compras, JSONObject(cuerpo), false)
                ruta == "compras/reporte" && metodo == "GET" -> reporteCompras(cuenta, ex.requestURI.rawQuery)
                partes.size == 2 && partes[0] == "compras" && metodo == "DELETE" ->
                    borrar(cuenta.compras, partes[1], "Compra no encontrada.")
                ruta == "gastos" && metodo == "GET" -> 200 to lista(cuenta.gastos.values)
                ruta == "gastos" && metodo == "POST" -> crearMovimiento(cuenta.gastos, JSONObject(cuerpo), true)
                partes.size == 2 && partes[0] == "gastos" && metodo == "DELETE" ->
                    borrar(cuenta.gastos, partes[1], "Gasto no encontrado.")
                else -> throw ErrorHttp(404, "Ruta no encontrada: $metodo /$ruta")
            }
        }
    }

    private fun soloPost(metodo: String, accion: () -> Pair<Int, String>) =
        if (metodo == "POST") accion() else throw ErrorHttp(405, "Método no permitido.")

    private fun cuentaDe(ex: HttpExchange): Cuenta {
        val cabecera = ex.requestHeaders.getFirst("Authorization")
            ?: throw ErrorHttp(401, "Falta el token de la cuenta.")
        val token = cabecera.removePrefix("Bearer").trim()
        return porToken[token] ?: throw ErrorHttp(401, "Token no válido o vencido.")
    }

    // ---- Cuentas ----

    private fun nuevoToken(cuenta: Cuenta): String {
        val b = ByteArray(24).also { azar.nextBytes(it) }
        return b.joinToString("") { "%02x".format(it) }.also { porToken[it] = cuenta }
    }

    /** SHA-256 de sal + clave, en hexadecimal. */
    private fun hash(sal: String, clave: String) = MessageDigest.getInstance("SHA-256")
        .digest((sal + clave).toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun registro(o: JSONObject): Pair<Int, String> {
        val email = o.optString("email").trim().lowercase()
        val clave = o.optString("password")
        if (email.isEmpty() || clave.isEmpty()) throw ErrorHttp(400, "Email y clave son obligatorios.")
        val sal = UUID.randomUUID().toString()
        val nombre = o.optString("nombre").ifBlank { "Mi negocio" }
        val cuenta = Cuenta(UUID.randomUUID().toString(), nombre, email, sal, hash(sal, clave))
        // putIfAbsent makes two concurrent registrations of one email end with a single account.
        if (porEmail.putIfAbsent(email, cuenta) != null) throw ErrorHttp(409, "Ya existe una cuenta con ese email.")
        return 200 to JSONObject().put("token", nuevoToken(cuenta)).toString()
    }

    private fun login(o: JSONObject): Pair<Int, String> {
        val cuenta = porEmail[o.optString("email").trim().lowercase()]
            ?: throw ErrorHttp(401, "No existe una cuenta con ese email.")
        val dado = hash(cuenta.sal!!, o.optString("password")).toByteArray()
        if (!MessageDigest.isEqual(dado, cuenta.hash!!.toByteArray())) throw ErrorHttp(401, "Clave incorrecta.")
        return 200 to JSONObject().put("token", nuevoToken(cuenta)).toString()
    }

    /** Cuenta anónima: sin email ni clave, solo con token. */
    private fun crearAnonima(o: JSONObject): Pair<Int, String> {
        val cuenta = Cuenta(UUID.randomUUID().toString(), o.optString("nombre").ifBlank { "Mi negocio" }, null, null, null)
        return 200 to JSONObject().put("id", cuenta.id).put("token", nuevoToken(cuenta)).toString()
    }

    /** Siempre el plan gratis: este servidor no vende ni activa planes. */
    private fun infoCuenta(c: Cuenta) = JSONObject().put("id", c.id).put("nombre", c.nombre)
        .apply { if (c.email != null) put("email", c.email) }
        .put("plan", "GRATIS").put("plan_efectivo", "GRATIS")

    /** Nunca concede un plan: no hay códigos válidos aquí. */
    private fun canjear(o: JSONObject): Pair<Int, String> {
        if (o.optString("codigo").isBlank()) throw ErrorHttp(400, "Escribe un código.")
        throw ErrorHttp(400, "Código no válido.")
    }

    /**
     * Guarda el snapshot. Over the free plan's client limit it answers 402 and does NOT keep the
     * new snapshot: the previous one, if any, stays, as with any refused write.
     */
    private fun subirSync(c: Cuenta, cuerpo: String): Pair<Int, String> {
        val clientes = JSONObject(cuerpo).optJSONArray("clientes")?.length() ?: 0
        if (clientes > limiteClientesGratis)
            throw ErrorHttp(402, "Límite de clientes del plan gratis alcanzado ($limiteClientesGratis).")
        c.snapshot = cuerpo
        return 200 to JSONObject().put("ok", true).put("clientes", clientes).toString()
    }

    /** No APK is served: apk_url only names this server, and fetching it gives 404. */
    private fun version() = JSONObject().put("version_code", versionCode).put("version_name", versionName)
        .put("min_version_code", minVersionCode).put("apk_url", "$url/apk/fiado.apk")
        .put("notas", notas).toString()

    // ---- Cajeros, cajas, compras y gastos ----

    private fun lista(objetos: Collection<JSONObject>) = JSONArray(objetos.toList()).toString()

    /** Falla con 400 si falta alguno de los campos o es null. */
    private fun exigir(o: JSONObject, vararg campos: String) {
        val faltan = campos.filter { o.isNull(it) }
        if (faltan.isNotEmpty()) throw ErrorHttp(400, "Faltan campos: ${faltan.joinToString()}.")
    }

    /** Copia del objeto recibido, con un id nuevo si no trae uno. */
    private fun conId(o: JSONObject) = JSONObject(o.toString()).apply {
        if (optString("id").isBlank()) put("id", UUID.randomUUID().toString())
    }

    private fun crearCajero(c: Cuenta, o: JSONObject): Pair<Int, String> {
        exigir(o, "nombre")
        val cajero = conId(o)
        if (!cajero.has("activo")) cajero.put("activo", true)
        if (!cajero.has("creado")) cajero.put("creado", System.currentTimeMillis())
        if (!cajero.has("pin")) cajero.put("pin", JSONObject.NULL)
        val id = cajero.getString("id")
        if (id in c.cajeros) throw ErrorHttp(409, "Ya existe un cajero con ese id.")
        c.cajeros[id] = cajero
        return 201 to cajero.toString()
    }

    /** Reemplaza los campos enviados; si el cajero no existía, lo crea con ese id. */
    private fun actualizarCajero(c: Cuenta, id: String, o: JSONObject): Pair<Int, String> {
        val cajero = c.cajeros[id] ?: run {
            exigir(o, "nombre")
            JSONObject().put("id", id).put("pin", JSONObject.NULL).put("activo", true)
                .put("creado", System.currentTimeMillis())
        }
        for (k in o.keys()) if (k != "id") cajero.put(k, o.get(k))
        c.cajeros[id] = cajero
        return 200 to cajero.toString()
    }

    private fun cajaAbierta(c: Cuenta) = c.cajas.values.firstOrNull { it.isNull("fecha_cierre") }

    private fun abrirCaja(c: Cuenta, o: JSONObject): Pair<Int, String> {
        exigir(o, "cajero_id", "fondo_inicial", "fecha_apertura")
        if (cajaAbierta(c) != null) throw ErrorHttp(409, "Ya hay una caja abierta")
        val caja = conId(o)
        if (caja.getDouble("fondo_inicial") < 0.0) throw ErrorHttp(400, "Fondo inválido")
        val id = caja.getString("id")
        if (id in c.cajas) throw ErrorHttp(409, "Ya existe una caja con ese id.")
        for (k in listOf("fecha_cierre", "conteo_final", "esperado", "diferencia", "nota")) caja.put(k, JSONObject.NULL)
        c.cajas[id] = caja
        return 201 to caja.toString()
    }

    private fun cerrarCaja(c: Cuenta, id: String, o: JSONObject): Pair<Int, String> {
        val caja = c.cajas[id] ?: throw ErrorHttp(404, "Caja no encontrada.")
        if (!caja.isNull("fecha_cierre")) throw ErrorHttp(409, "La caja ya está cerrada.")
        exigir(o, "conteo_final")
        // The app does not send the closing time, so the server's clock sets it.
        caja.put("fecha_cierre", if (o.isNull("fecha_cierre")) System.currentTimeMillis() else o.getLong("fecha_cierre"))
        for (k in listOf("conteo_final", "esperado", "diferencia", "nota")) caja.put(k, o.opt(k) ?: JSONObject.NULL)
        return 200 to caja.toString()
    }

    /** Compras (id, monto, nota, fecha) y gastos (lo mismo más categoria). */
    private fun crearMovimiento(destino: MutableMap<String, JSONObject>, o: JSONObject, esGasto: Boolean): Pair<Int, String> {
        exigir(o, "monto", "fecha")
        val m = conId(o)
        // getDouble/getLong throw JSONException (answered as 400) when the value is not a number.
        if (m.getDouble("monto") <= 0.0 || m.getLong("fecha") < 0L) throw ErrorHttp(400, "Monto o fecha inválidos.")
        if (!m.has("nota")) m.put("nota", JSONObject.NULL)
        if (esGasto && m.optString("categoria").isBlank()) m.put("categoria", "OTRO")
        val id = m.getString("id")
        if (id in destino) throw ErrorHttp(409, "Ya existe un registro con ese id.")
        destino[id] = m
        return 201 to m.toString()
    }

    private fun borrar(destino: MutableMap<String, JSONObject>, id: String, noEncontrado: String): Pair<Int, String> {
        destino.remove(id) ?: throw ErrorHttp(404, noEncontrado)
        return 200 to JSONObject().put("ok", true).toString()
    }

    /** Total y cantidad de compras con fecha en [desde, hasta], ambos incluidos. */
    private fun reporteCompras(c: Cuenta, query: String?): Pair<Int, String> {
        val params = (query ?: "").split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val desde = params["desde"]?.toLongOrNull() ?: throw ErrorHttp(400, "Falta o no es válido 'desde'.")
        val hasta = params["hasta"]?.toLongOrNull() ?: throw ErrorHttp(400, "Falta o no es válido 'hasta'.")
        val compras = c.compras.values.filter { it.getLong("fecha") in desde..hasta }.sortedBy { it.getLong("fecha") }
        return 200 to JSONObject().put("total", compras.sumOf { it.getDouble("monto") })
            .put("cantidad", compras.size).put("compras", JSONArray(compras)).toString()
    }
}

/** Arranca el servidor solo, en el puerto de args[0] (8080 si no se da), hasta Ctrl+C. */
fun main(args: Array<String>) {
    val servidor = ServidorNube(puerto = args.getOrNull(0)?.toIntOrNull() ?: 8080).iniciar()
    val fin = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { servidor.detener(); fin.countDown() })
    println("ServidorNube escuchando en ${servidor.url} (usa -Dfiado.api=${servidor.url} en la app)")
    fin.await()
}

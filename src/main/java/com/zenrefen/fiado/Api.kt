/*
 * Wraps the cloud backup's JSON-over-HTTP endpoints for accounts, sync snapshots, version checks,
 * cashiers, cash boxes, purchases and expenses. Every public call switches to the IO dispatcher
 * and opens a connection through abrir. It then writes an optional JSON body, reads the status,
 * and reads the reply text through leer, in that order. Errors never reach callers as exceptions:
 * each method turns exceptions and non-2xx statuses into null, false, -1 or a message. The bearer
 * token is passed on each call and the object keeps no state between calls.
 */
package com.zenrefen.fiado

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Cliente HTTP del respaldo en la nube.
 *
 * Las operaciones de red son funciones `suspend` que se ejecutan en el
 * dispatcher de IO.
 */
object Api {

    /**
     * trimEnd removes trailing slashes so that appending a route that starts with "/" never
     * produces a double slash. The system property fiado.api points it at another server.
     */
    private fun base(): String =
        System.getProperty("fiado.api", "https://api.sincro.example")!!.trimEnd('/')

    /**
     * Only configures the connection; nothing is sent until the output stream or responseCode is
     * touched. A null token leaves out the Authorization header, as the auth, account-creation and
     * version calls do.
     */
    private fun abrir(metodo: String, ruta: String, token: String?): HttpURLConnection {
        val c = URL(base() + ruta).openConnection() as HttpURLConnection
        c.requestMethod = metodo
        // Timeouts are in milliseconds (10 s to connect, 15 s per read); exceeding one throws, and
        // the callers' catch blocks handle it.
        c.connectTimeout = 10_000
        c.readTimeout = 15_000
        c.setRequestProperty("Content-Type", "application/json")
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        return c
    }

    private fun leer(c: HttpURLConnection): String {
        // For statuses of 400 and up, HttpURLConnection.getInputStream throws, so the error body
        // is taken from errorStream instead, which may be null.
        val flujo = if (c.responseCode in 200..299) c.inputStream else c.errorStream
        // A missing stream yields "", so a caller that parses it as JSON fails inside its own try.
        return flujo?.bufferedReader()?.use { it.readText() } ?: ""
    }

    /**
     * Shared by registro and login, and sent without a token because it is what obtains one.
     */
    private fun authPost(ruta: String, body: JSONObject): AuthResult = try {
        val c = abrir("POST", ruta, null).apply {
            doOutput = true
            // The body must be written and closed before responseCode is read, since reading the
            // status sends the request.
            outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val texto = leer(c)
        // Example: a 401 with body {"error":"Clave incorrecta"} gives AuthResult(null, "Clave
        // incorrecta"); a blank or non-JSON error body gives "Error".
        if (c.responseCode in 200..299) AuthResult(JSONObject(texto).getString("token"), null)
        else AuthResult(null, runCatching { JSONObject(texto).optString("error") }
            .getOrNull()?.ifBlank { null } ?: "Error")
    } catch (_: Exception) {
        // Any exception lands here, including a 2xx body without "token".
        AuthResult(null, "Sin conexión")
    }

    /** Registra una cuenta; devuelve el token o el mensaje de error. */
    suspend fun registro(email: String, password: String, nombre: String, deviceId: String) =
        withContext(Dispatchers.IO) {
            authPost("/auth/registro", JSONObject().put("email", email)
                .put("password", password).put("nombre", nombre).put("device_id", deviceId))
        }

    /** Inicia sesión; devuelve el token o el mensaje de error. */
    suspend fun login(email: String, password: String, deviceId: String) =
        withContext(Dispatchers.IO) {
            authPost("/auth/login", JSONObject().put("email", email)
                .put("password", password).put("device_id", deviceId))
        }

    /** Crea una cuenta y devuelve (id, token), o null si falla. */
    suspend fun crearCuenta(nombre: String, deviceId: String): Pair<String, String>? =
        withContext(Dispatchers.IO) {
            try {
                val c = abrir("POST", "/cuentas", null).apply {
                    doOutput = true
                    outputStream.use {
                        it.write(JSONObject().put("nombre", nombre).put("device_id", deviceId).toString().toByteArray())
                    }
                }
                // A non-2xx status returns null without reading the body.
                if (c.responseCode !in 200..299) return@withContext null
                val o = JSONObject(leer(c))
                // Both "id" and "token" are required; if either is missing, getString throws and
                // the result is null.
                Pair(o.getString("id"), o.getString("token"))
            } catch (_: Exception) { null }
        }

    /** Devuelve la info de la cuenta, o null. */
    suspend fun getCuenta(token: String): JSONObject? = withContext(Dispatchers.IO) {
        try {
            // The account JSON is returned unparsed beyond the object itself, so callers read its
            // fields.
            val c = abrir("GET", "/cuenta", token)
            if (c.responseCode !in 200..299) return@withContext null
            JSONObject(leer(c))
        } catch (_: Exception) { null }
    }

    /**
     * Activa un plan con un código. Devuelve el JSON de cuenta
     * actualizado o, si falla, el mensaje.
     */
    suspend fun canjearCodigo(token: String, codigo: String): Pair<JSONObject?, String?> =
        withContext(Dispatchers.IO) {
            try {
                val c = abrir("POST", "/cuenta/canjear", token).apply {
                    doOutput = true
                    outputStream.use { it.write(JSONObject().put("codigo", codigo).toString().toByteArray()) }
                }
                val texto = leer(c)
                // Example: a 2xx returns the updated account and a null message; a 400 with
                // {"error":""} falls back to the generic activation message.
                if (c.responseCode in 200..299) Pair(JSONObject(texto), null)
                else Pair(null, runCatching { JSONObject(texto).optString("error") }
                    .getOrNull()?.ifBlank { null } ?: "No se pudo activar el código.")
            } catch (_: Exception) {
                // Only exceptions reach here, so a server rejection never shows the connection
                // message.
                Pair(null, "Sin conexión. Necesitas internet para activar un plan.")
            }
        }

    /**
     * Sube el snapshot completo. Devuelve null si todo bien, el mensaje de límite si dio 402, o
     * un mensaje de error si no se subió.
     */
    suspend fun subirSync(token: String, json: String): String? = withContext(Dispatchers.IO) {
        try {
            val c = abrir("PUT", "/sync", token).apply {
                doOutput = true
                outputStream.use { it.write(json.toByteArray()) }
            }
            // Status 402 gives the limit message, with the default when the body has no "error"
            // key; only a 2xx returns null.
            if (c.responseCode == 402) JSONObject(leer(c))
                .optString("error", "Límite de clientes de tu plan alcanzado.")
            else if (c.responseCode !in 200..299) "No se pudo guardar el respaldo en la nube."
            else null
        } catch (_: Exception) { "Sin conexión. El respaldo no se guardó en la nube." }
    }

    /** Info de la última versión publicada (sin token). null si no se pudo consultar. */
    suspend fun getVersion(): VersionInfo? = withContext(Dispatchers.IO) {
        try {
            val c = abrir("GET", "/version", null)
            if (c.responseCode !in 200..299) return@withContext null
            val o = JSONObject(leer(c))
            // version_code, version_name, min_version_code and apk_url are required, while notas
            // defaults to "".
            VersionInfo(
                o.getInt("version_code"),
                o.getString("version_name"),
                o.getInt("min_version_code"),
                o.getString("apk_url"),
                o.optString("notas", ""),
            )
        } catch (_: Exception) { null }
    }

    /** Descarga el snapshot completo (para restaurar), o null. */
    suspend fun bajarSync(token: String): String? = withContext(Dispatchers.IO) {
        try {
            val c = abrir("GET", "/sync", token)
            if (c.responseCode !in 200..299) return@withContext null
            // The snapshot is returned as raw text so the caller can store or parse it.
            leer(c)
        } catch (_: Exception) { null }
    }

    /** GET genérico que devuelve un array JSON, o null ante cualquier error. */
    private fun getJsonArray(token: String, ruta: String): JSONArray? = try {
        val c = abrir("GET", ruta, token)
        // A body that is not a JSON array also ends in null through the catch.
        if (c.responseCode !in 200..299) null else JSONArray(leer(c))
    } catch (_: Exception) { null }

    /** POST genérico. Devuelve (código HTTP, cuerpo de la respuesta), o (-1, "") si falla. */
    private fun postJson(token: String, ruta: String, body: JSONObject): Pair<Int, String> = try {
        val c = abrir("POST", ruta, token).apply {
            doOutput = true
            outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // The left side of the pair is evaluated first, so the request is sent before leer chooses
        // a stream by status.
        c.responseCode to leer(c)
    } catch (_: Exception) { -1 to "" }

    /** PUT genérico. Devuelve el código HTTP, o -1 si falla. */
    private fun putJson(token: String, ruta: String, body: JSONObject): Int = try {
        val c = abrir("PUT", ruta, token).apply {
            doOutput = true
            outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // The response body is never read; only the status is returned.
        c.responseCode
    } catch (_: Exception) { -1 }

    // ---- Cajeros ----

    suspend fun listarCajeros(token: String) = withContext(Dispatchers.IO) { getJsonArray(token, "/cajeros") }

    suspend fun crearCajero(token: String, body: JSONObject) = withContext(Dispatchers.IO) {
        // True only for a 2xx; the -1 that postJson returns on failure also gives false.
        postJson(token, "/cajeros", body).first in 200..299
    }

    suspend fun actualizarCajero(token: String, id: String, body: JSONObject) = withContext(Dispatchers.IO) {
        // The id goes into the path exactly as given.
        putJson(token, "/cajeros/$id", body) in 200..299
    }

    // ---- Caja ----

    suspend fun listarCajas(token: String) = withContext(Dispatchers.IO) { getJsonArray(token, "/cajas") }

    /** Caja abierta y aún no cerrada, o null si no hay. Tolera el cuerpo literal "null". */
    suspend fun cajaActiva(token: String) = withContext(Dispatchers.IO) {
        try {
            val c = abrir("GET", "/cajas/activa", token)
            if (c.responseCode !in 200..299) return@withContext null
            val texto = leer(c).trim()
            // When there is no open box the server may answer with the literal "null" or an empty
            // body, and both map to null instead of a parse error.
            if (texto.isEmpty() || texto == "null") null else JSONObject(texto)
        } catch (_: Exception) { null }
    }

    /** Abre una caja. Devuelve null si ok, o el mensaje de error. */
    suspend fun abrirCaja(token: String, body: JSONObject) = withContext(Dispatchers.IO) {
        // Example: a failure gives (-1, ""), and JSONObject("") throws, so the result is "Sin
        // conexión"; a 409 with {"error":""} gives "Error"; a non-JSON error body also gives "Sin
        // conexión".
        val (code, resp) = postJson(token, "/cajas", body)
        if (code in 200..299) null
        else runCatching { JSONObject(resp).optString("error") }.getOrNull()
            ?.ifBlank { "Error" } ?: "Sin conexión"
    }

    suspend fun cerrarCaja(token: String, id: String, body: JSONObject) = withContext(Dispatchers.IO) {
        // Closing is a POST to the box's cerrar sub-route with a body, not a DELETE.
        postJson(token, "/cajas/$id/cerrar", body).first in 200..299
    }

    /** Borra una caja. */
    suspend fun eliminarCaja(token: String, id: String) = withContext(Dispatchers.IO) {
        try {
            // The DELETE carries no body and its status alone decides the boolean.
            val c = abrir("DELETE", "/cajas/$id", token)
            c.responseCode in 200..299
        } catch (_: Exception) { false }
    }

    // ---- Compras y gastos ----

    suspend fun listarCompras(token: String) = withContext(Dispatchers.IO) { getJsonArray(token, "/compras") }

    suspend fun crearCompra(token: String, body: JSONObject) = withContext(Dispatchers.IO) {
        postJson(token, "/compras", body).first in 200..299
    }

    suspend fun borrarCompra(token: String, id: String) = withContext(Dispatchers.IO) {
        try {
            val c = abrir("DELETE", "/compras/$id", token)
            c.responseCode in 200..299
        } catch (_: Exception) { false }
    }

    /** Reporte de compras para el rango desde/hasta, o null. */
    suspend fun reporteCompras(token: String, desde: Long, hasta: Long): JSONObject? = withContext(Dispatchers.IO) {
        try {
            // desde and hasta go into the query as plain numbers, in whatever unit the caller
            // uses.
            val c = abrir("GET", "/compras/reporte?desde=$desde&hasta=$hasta", token)
            if (c.responseCode !in 200..299) return@withContext null
            JSONObject(leer(c))
        } catch (_: Exception) { null }
    }

    /**
     * Returns null for any failure, like the other list calls.
     */
    suspend fun listarGastos(token: String) = withContext(Dispatchers.IO) { getJsonArray(token, "/gastos") }

    /**
     * Reports only whether the status was 2xx; the response body is discarded.
     */
    suspend fun crearGasto(token: String, body: JSONObject) = withContext(Dispatchers.IO) {
        postJson(token, "/gastos", body).first in 200..299
    }

    /**
     * Same pattern as borrarCompra: any exception or non-2xx status gives false.
     */
    suspend fun borrarGasto(token: String, id: String) = withContext(Dispatchers.IO) {
        try {
            val c = abrir("DELETE", "/gastos/$id", token)
            c.responseCode in 200..299
        } catch (_: Exception) { false }
    }
}

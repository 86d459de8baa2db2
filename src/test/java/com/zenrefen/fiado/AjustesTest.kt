/*
 * Robolectric Compose tests drive MainActivity on a 320×800 dp screen. AjustesTest checks that
 * settings survive a restart and that cloud accounts work: registering, logging in, connecting by
 * token, disconnecting, and refused codes or passwords. It also covers backup to the server and to
 * Downloads, and syncing cashiers and purchases. AvisosTest runs against a configured server stub
 * and checks the new-version notice and the warnings for the plan limit and for a failed backup.
 * Each class applies Entorno before the activity rule. The small helpers below press a clickable
 * node by its exact text, replace a field's text, or wait for the server to hold data.
 */
package com.zenrefen.fiado

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.zenrefen.fiado.data.Categoria
import com.zenrefen.fiado.data.FiadoDatabase
import com.zenrefen.fiado.stubs.DescargasProvider
import com.zenrefen.fiado.stubs.ServidorNube
import com.zenrefen.fiado.ui.asDateOnly
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.IOException
import java.io.OutputStream

/**
 * Matches a node that has this text and a click action, so a plain label with the same text is
 * skipped. It scrolls to the node first because the short test screen may not show it.
 */
private fun ComposeTestRule.pulsar(t: String) = onNode(hasText(t) and hasClickAction()).performScrollTo().performClick()

/**
 * Finds the field by its label text and replaces whatever it holds, so earlier input does not stay
 * in front.
 */
private fun ComposeTestRule.poner(campo: String, t: String) = onNodeWithText(campo).performScrollTo().performTextReplacement(t)

/** Ana con un empeño de 500, ya en el respaldo del servidor. */
private fun Regla.empenoRespaldado(token: String) {
    nuevoCliente("Ana", Categoria.EMPENO, 500.0)
    hasta { runBlocking { Api.bajarSync(token) }?.contains("\"tipo\":\"FIADO\"") == true }
}

/** Tras restaurar, el empeño sigue en Empeños y el total por cobrar no se duplica. */
private fun Regla.empenoRestaurado() {
    irA("Empeños"); fila("Total en empeños", "500.00")
    irA("Clientes"); titular("Total por cobrar", "500.00")
}

/** Crea una cuenta en la nube desde Ajustes y devuelve su token. */
private fun Regla.cuentaNube(): String {
    irA("Ajustes")
    pulsar("Crear cuenta en la nube")
    esperar("Token: ")
    return vm.cuentaToken.value!!
}

/** Descargas sin espacio libre (si [lleno]): la fila nueva se crea, pero escribir en ella falla. */
class DescargasLlenas : DescargasProvider() {
    var lleno = false
    override fun insert(uri: Uri, values: ContentValues?) = super.insert(uri, values)?.also { nueva ->
        if (lleno) shadowOf(context!!.contentResolver).registerOutputStreamSupplier(nueva) {
            object : OutputStream() { override fun write(b: Int) = throw IOException("Sin espacio") }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class AjustesTest {
    /**
     * Order 0 puts Entorno outside the activity rule, so the environment is in place before
     * MainActivity starts.
     */
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** La app vuelve a empezar con un view model nuevo, que lee lo guardado. */
    private fun reiniciar() {
        rule.runOnUiThread { rule.activity.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
    }

    /**
     * Sets the business name and loan rate, saves, and picks the dark theme. After the restart all
     * three must come back from storage, and the value check is exact with a delta of 0.0.
     */
    @Test fun negocioTemaYTasaSobrevivenAlReinicio() {
        rule.irA("Ajustes")
        rule.poner("Nombre del negocio", "Colmado Ana")
        rule.poner("Tasa de préstamos (%)", "12.5")
        rule.pulsar("Guardar")
        rule.pulsar("Oscuro")
        val antes = rule.vm
        reiniciar()
        // Proves the restart built a new view model, so the values below were read back and not
        // kept in memory.
        assertNotSame(antes, rule.vm)
        rule.esperar("Colmado Ana")
        rule.onNodeWithText("12.5").assertExists()
        assertEquals(TemaModo.OSCURO, rule.vm.tema.value)
        assertEquals(12.5, rule.vm.tasaPrestamo.value, 0.0)
    }

    @Test fun registroRespaldaYOtroDispositivoRecuperaAlEntrar() {
        // The stub Downloads provider is registered under the MediaStore authority, so the app's
        // local backup goes through DescargasLlenas.
        val descargas = Robolectric.setupContentProvider(DescargasLlenas::class.java, MediaStore.AUTHORITY)
        rule.irA("Ajustes")
        rule.poner("Email", "ana@colmado.do")
        rule.poner("Clave", "secreta")
        rule.pulsar("Registrarse")
        rule.esperar("Cuenta creada")
        val token = rule.vm.cuentaToken.value!!
        rule.vm.addCliente("Pedro", null, null)
        // Waits until the server backup holds the new client before the local backup is checked.
        rule.hasta { runBlocking { Api.bajarSync(token) }?.contains("Pedro") == true }
        assertTrue(Respaldo.leer(rule.activity)!!.contains("Pedro"))

        // Otro dispositivo: base de datos y ajustes vacíos.
        val app = rule.activity.application
        // Pretends to be a fresh device. The view model is dropped, and the singleton database is
        // closed and nulled by reflection so the next access opens a new one. Then the database
        // file and the "ajustes" preferences are wiped, with commit writing at once.
        rule.runOnUiThread { rule.activity.viewModelStore.clear() }
        FiadoDatabase::class.java.getDeclaredField("INSTANCE").apply {
            isAccessible = true
            (get(null) as FiadoDatabase).close()
            set(null, null)
        }
        app.deleteDatabase("zenrefen_fiado.db")
        app.getSharedPreferences("ajustes", 0).edit().clear().commit()
        reiniciar()
        // The database is empty before login, so the client found afterwards can only have come
        // from the server.
        assertTrue(runBlocking { rule.vm.dao.todosClientes() }.isEmpty())
        rule.poner("Email", "ana@colmado.do")
        rule.poner("Clave", "secreta")
        rule.pulsar("Iniciar sesión")
        rule.esperar("Sesión iniciada")
        assertEquals(listOf("Pedro"), runBlocking { rule.vm.dao.todosClientes() }.map { it.nombre })
        // Sin espacio en Descargas: el respaldo local anterior se queda.
        descargas.lleno = true
        rule.vm.addCliente("Rosa", null, null)
        rule.hasta { runBlocking { Api.bajarSync(token) }?.contains("Rosa") == true }
        assertTrue(Respaldo.leer(rule.activity)!!.contains("Pedro"))
    }

    /** Sin cuenta no se canjea un código; con cuenta el servidor lo rechaza; token y clave malos se rechazan. */
    @Test fun cuentaYPlanRechazan() {
        rule.irA("Ajustes")
        // The code is entered before any account exists, so the first Activar must be refused with
        // the login prompt.
        rule.poner("Código", "PREMIUM-123")
        rule.pulsar("Activar")
        rule.esperar("primero inicia sesión")
        rule.poner("Token", "token-falso")
        rule.pulsar("Conectar")
        rule.esperar("Token no válido")
        // A rejected token must leave the account unset.
        assertNull(rule.vm.cuentaToken.value)
        rule.poner("Email", "luis@colmado.do")
        rule.poner("Clave", "buena")
        rule.pulsar("Registrarse")
        rule.esperar("Cuenta creada")
        rule.empenoRespaldado(rule.vm.cuentaToken.value!!)
        // The code typed earlier is still in the field, and now that an account exists the server
        // rejects it, so the plan stays free.
        rule.pulsar("Activar")
        rule.esperar("Código no válido.")
        rule.onNodeWithText("Plan: Gratis").assertExists()
        assertEquals(Plan.GRATIS, rule.vm.plan.value)
        rule.pulsar("Desconectar")
        // A wrong password is refused first; the right one then restores the backup, which must
        // not double the totals.
        rule.poner("Clave", "mala")
        rule.pulsar("Iniciar sesión")
        rule.esperar("Clave incorrecta.")
        rule.poner("Clave", "buena")
        rule.pulsar("Iniciar sesión")
        rule.esperar("Sesión iniciada")
        rule.empenoRestaurado()
    }

    /**
     * Creates an account and backs it up, then disconnects, clearing the token. Reconnecting with
     * the same token must restore the data.
     */
    @Test fun cuentaEnLaNubeSeDesconectaYSeConectaConSuToken() {
        val token = rule.cuentaNube()
        rule.onNodeWithText("Cuenta creada. Token: $token").assertExists()
        rule.empenoRespaldado(token)
        rule.pulsar("Desconectar")
        rule.esperar("Cuenta desconectada")
        assertNull(rule.vm.cuentaToken.value)
        rule.poner("Token", token)
        rule.pulsar("Conectar")
        rule.esperar("Conectado", parcial = false)
        assertEquals(token, rule.vm.cuentaToken.value)
        rule.empenoRestaurado()
    }

    /**
     * Sends a cashier made in the UI and a purchase made through the view model up to the server.
     * It then adds a purchase directly on the server, and a manual sync must bring it down into
     * the local database.
     */
    @Test fun cajeroYCompraLleganAlServidorYSincronizarTraeLoDelServidor() {
        val token = rule.cuentaNube()
        rule.pulsar("Cajeros")
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("Nombre").performTextInput("Marta")
        rule.onNodeWithText("Agregar").performClick()
        rule.vm.addCompra(80.0, "arroz")
        rule.hasta {
            runBlocking { "Marta" in Api.listarCajeros(token).toString() && "arroz" in Api.listarCompras(token).toString() }
        }
        runBlocking {
            // This purchase exists only on the server, so finding its note locally afterwards
            // shows that sync pulls data down.
            Api.crearCompra(token, JSONObject().put("id", "c9").put("monto", 40.0).put("fecha", System.currentTimeMillis()).put("nota", "hielo"))
        }
        rule.onNodeWithText("←").performClick()
        rule.pulsar("Sincronizar ahora")
        rule.esperar("Sincronizado")
        assertTrue(runBlocking { rule.vm.dao.listCompras() }.any { it.nota == "hielo" })
    }

    @Test fun planPagadoMuestraSuVencimientoYVuelveAGratis() {
        // 86_400_000 ms is one day, so the plan expires five days from now.
        val vence = System.currentTimeMillis() + 5 * 86_400_000L
        // The server's plan answer is applied straight to the view model, with no network
        // involved.
        rule.vm.aplicarPlanServidor(JSONObject().put("plan_efectivo", "PREMIUM").put("plan_vence_ms", vence))
        rule.irA("Ajustes")
        rule.esperar("Plan: Premium")
        rule.onNodeWithText("Vence: ${vence.asDateOnly()}").assertExists()
        rule.pulsar("Volver a gratis")
        rule.esperar("Plan: Gratis")
        rule.onNodeWithText("Sin vencimiento").assertExists()
    }
}

/**
 * Shares one stub server that announces a newer version and allows zero free clients.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class AvisosTest {
    @get:Rule(order = 0) val entorno = Entorno(servidor)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        // The lazy server is started on first use, when the Entorno rule is built, and then serves
        // every test in the class.
        val servidor by lazy {
            ServidorNube(versionCode = 7, versionName = "1.6", notas = "Reporte de caja", limiteClientesGratis = 0).iniciar()
        }
    }

    /**
     * The notice must show the version and notes, and Descargar must open a VIEW intent for the
     * APK path under the server URL.
     */
    @Test fun versionNuevaSeAnunciaConSuEnlace() {
        rule.esperar("Nueva versión 1.6")
        rule.onNodeWithText("Reporte de caja").assertExists()
        rule.onNodeWithText("Descargar").performClick()
        val abierto = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abierto.action)
        assertEquals("${servidor.url}/apk/fiado.apk", abierto.dataString)
    }

    /**
     * Dismisses the update notice, then adds a client with a free limit of 0 to get the limit
     * warning. OK must clear avisoLimite.
     */
    @Test fun limiteDelPlanSeAvisaEnAjustes() {
        rule.esperar("Nueva versión 1.6")
        rule.onNodeWithText("Luego").performClick()
        rule.cuentaNube()
        rule.vm.addCliente("Ana", null, null)
        rule.esperar("Límite de clientes del plan gratis alcanzado (0).")
        rule.onNodeWithText("OK").performClick()
        rule.hasta { rule.vm.avisoLimite.value == null }
        // Un servidor que no conoce la cuenta, y luego ninguno: el respaldo no se guardó.
        val otro = ServidorNube().iniciar()
        // Points the app's API at a second server that does not know the account, so the next
        // backup is refused.
        System.setProperty("fiado.api", otro.url)
        rule.vm.addCliente("Luis", null, null)
        rule.esperar("No se pudo guardar el respaldo en la nube.")
        rule.onNodeWithText("OK").performClick()
        // With that server stopped, nothing answers, and the next backup reports no connection
        // instead.
        otro.detener()
        rule.vm.addCliente("Rosa", null, null)
        rule.esperar("Sin conexión. El respaldo no se guardó en la nube.")
    }
}

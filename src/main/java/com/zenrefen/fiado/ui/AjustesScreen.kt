/*
 * Ajustes: business name, theme and loan rate; the plan (state, expiry, redeem a code, back to
 * free); the cloud account (register, log in, create a cloud account, connect with a pasted token,
 * sync now, disconnect), each reporting its result; the link to Cajeros; the plan-limit notice.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.zenrefen.fiado.Plan
import com.zenrefen.fiado.TemaModo
import kotlinx.coroutines.launch

/**
 * Each collected flow is a view-model StateFlow, so the screen recomposes as soon as any stored
 * setting, plan or account value changes.
 */
@Composable
internal fun AjustesScreen(vm: FiadoViewModel, onBack: () -> Unit, onCajeros: () -> Unit) {
    val negocio by vm.negocio.collectAsState()
    val tema by vm.tema.collectAsState()
    val tasa by vm.tasaPrestamo.collectAsState()
    val plan by vm.plan.collectAsState()
    val vence by vm.vence.collectAsState()
    val token by vm.cuentaToken.collectAsState()
    val email by vm.cuentaEmail.collectAsState()
    val aviso by vm.avisoLimite.collectAsState()
    // This scope serves only activarPlan, which is awaited so that its returned pair can be shown.
    // The account actions report back through callbacks instead.
    val scope = rememberCoroutineScope()

    // The fields start from the stored values and follow them when they change.
    var nombre by remember(negocio) { mutableStateOf(negocio) }
    // The stored rate is shown without a trailing ".0". For example, 15.0 becomes "15", while 12.5
    // stays "12.5".
    var tasaTxt by remember(tasa) { mutableStateOf(tasa.toString().removeSuffix(".0")) }
    // These fields have no key. They keep typed text across recompositions but start empty each
    // time the screen enters composition.
    var codigo by remember { mutableStateOf("") }
    var correo by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    var tokenTxt by remember { mutableStateOf("") }
    // These hold the result text shown under the Plan and Cuenta sections. Null hides the line.
    var planMsg by remember { mutableStateOf<String?>(null) }
    var cuentaMsg by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ajustes") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver") }
                },
            )
        },
    ) { pad ->
        MintBackground(Modifier.padding(pad)) {
            // The sections together can be taller than the screen, so the column scrolls.
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Seccion("Negocio") {
                    OutlinedTextField(nombre, { nombre = it }, Modifier.fillMaxWidth(), label = { Text("Nombre del negocio") })
                    OutlinedTextField(
                        tasaTxt, { tasaTxt = it.filter { c -> c.isDigit() || c == '.' } }, Modifier.fillMaxWidth(),
                        label = { Text("Tasa de préstamos (%)") },
                    )
                    Button(
                        onClick = { vm.setNegocio(nombre); vm.setTasaPrestamo(tasaTxt.toDouble()) },
                        enabled = tasaTxt.toDoubleOrNull() != null,
                    ) { Text("Guardar") }
                    Text("Tema", color = brand.muted)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // There is one chip per TemaModo entry, labelled from the enum name, so
                        // "SISTEMA" shows as "Sistema". setTema updates vm.tema, which FiadoApp
                        // reads to switch the whole theme.
                        TemaModo.entries.forEach { m ->
                            FilterChip(
                                selected = tema == m,
                                onClick = { vm.setTema(m) },
                                label = { Text(m.name.lowercase().replaceFirstChar { it.uppercase() }) },
                            )
                        }
                    }
                }

                Seccion("Plan") {
                    Text("Plan: ${plan.name.lowercase().replaceFirstChar { it.uppercase() }}", color = brand.ink)
                    // A null expiry shows "Sin vencimiento"; otherwise only the date part of the
                    // timestamp is shown.
                    Text(vence?.let { "Vence: ${it.asDateOnly()}" } ?: "Sin vencimiento", color = brand.muted)
                    OutlinedTextField(codigo, { codigo = it }, Modifier.fillMaxWidth(), label = { Text("Código") })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = {
                                scope.launch {
                                    // The call is awaited inside the launched coroutine. When the
                                    // pair carries an error, that text is shown; otherwise the
                                    // message names the plan returned.
                                    val (p, error) = vm.activarPlan(codigo)
                                    planMsg = error ?: "Plan ${p?.name} activado"
                                }
                            },
                            enabled = codigo.isNotBlank(),
                        ) { Text("Activar") }
                        // The downgrade button appears only on a paid plan. It clears any earlier
                        // plan message.
                        if (plan != Plan.GRATIS) {
                            OutlinedButton(onClick = { vm.bajarAGratis(); planMsg = null }) { Text("Volver a gratis") }
                        }
                    }
                    // Success and error messages share the debt colour.
                    planMsg?.let { Text(it, color = brand.debt) }
                }

                Seccion("Cuenta") {
                    // The branch follows vm.cuentaToken. Whichever action makes the token non-null
                    // swaps this form for the connected view on the next recomposition.
                    if (token == null) {
                        OutlinedTextField(correo, { correo = it }, Modifier.fillMaxWidth(), label = { Text("Email") })
                        OutlinedTextField(
                            clave, { clave = it }, Modifier.fillMaxWidth(), label = { Text("Clave") },
                            visualTransformation = PasswordVisualTransformation(),
                        )
                        // Both buttons need a non-blank email and key. No format check is made
                        // here; the view model's callback reports any rejection.
                        val listo = correo.isNotBlank() && clave.isNotBlank()
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // On failure the callback's error text is shown as is.
                            Button(onClick = {
                                vm.registrarse(correo, clave) { ok, e -> cuentaMsg = if (ok) "Cuenta creada" else e }
                            }, enabled = listo) { Text("Registrarse") }
                            OutlinedButton(onClick = {
                                vm.iniciarSesion(correo, clave) { ok, e -> cuentaMsg = if (ok) "Sesión iniciada" else e }
                            }, enabled = listo) { Text("Iniciar sesión") }
                        }
                        HorizontalDivider(color = brand.divider)
                        // This button needs no email or key, so it is always enabled.
                        OutlinedButton(onClick = {
                            // The token is shown so that it can be pasted on another device.
                            vm.crearCuentaNube { ok, t -> cuentaMsg = if (ok) "Cuenta creada. Token: $t" else "No se pudo crear la cuenta" }
                        }) { Text("Crear cuenta en la nube") }
                        OutlinedTextField(tokenTxt, { tokenTxt = it }, Modifier.fillMaxWidth(), label = { Text("Token") })
                        Button(onClick = {
                            vm.conectarConToken(tokenTxt) { ok -> cuentaMsg = if (ok) "Conectado" else "Token no válido" }
                        }, enabled = tokenTxt.isNotBlank()) { Text("Conectar") }
                    } else {
                        // Without a stored email, for example after connecting with a pasted
                        // token, a generic label is shown.
                        Text("Conectado: ${email ?: "cuenta en la nube"}", color = brand.ink)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = {
                                vm.sincronizarNube { ok -> cuentaMsg = if (ok) "Sincronizado" else "No se pudo sincronizar" }
                            }) { Text("Sincronizar ahora") }
                            // The message is set right away; this call takes no callback.
                            OutlinedButton(onClick = { vm.desconectarNube(); cuentaMsg = "Cuenta desconectada" }) { Text("Desconectar") }
                        }
                    }
                    // The message is declared outside the branch, so it stays visible after
                    // connecting or disconnecting switches the section's content.
                    cuentaMsg?.let { Text(it, color = brand.muted) }
                }

                Seccion("Caja") {
                    OutlinedButton(onClick = onCajeros, modifier = Modifier.fillMaxWidth()) { Text("Cajeros") }
                }
            }
        }
    }

    // The dialog is composed outside the Scaffold so it overlays the screen. It stays while
    // vm.avisoLimite holds text, and both exits call cerrarAvisoLimite.
    aviso?.let { texto ->
        AlertDialog(
            onDismissRequest = { vm.cerrarAvisoLimite() },
            title = { Text("Respaldo en la nube") },
            text = { Text(texto) },
            confirmButton = { TextButton(onClick = { vm.cerrarAvisoLimite() }) { Text("OK") } },
        )
    }
}

/** Una sección de ajustes: título y contenido en una GlassCard. */
@Composable
private fun Seccion(titulo: String, content: @Composable ColumnScope.() -> Unit) =
    GlassCard(Modifier.fillMaxWidth()) {
        // The caller's content runs in this ColumnScope, under the title, with the same 8 dp
        // spacing.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(titulo, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = brand.ink)
            content()
        }
    }

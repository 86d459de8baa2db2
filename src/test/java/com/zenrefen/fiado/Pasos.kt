package com.zenrefen.fiado

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.zenrefen.fiado.data.Categoria
import com.zenrefen.fiado.data.TipoMovimiento
import com.zenrefen.fiado.ui.FiadoViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** Steps the screen tests share: waiting for a text, typing into a labelled field, quick setup. */
typealias Regla = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

val Regla.vm: FiadoViewModel get() = ViewModelProvider(activity)[FiadoViewModel::class.java]

fun Regla.hay(texto: String) = onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()
fun Regla.esperar(texto: String) = waitUntil(10_000) { hay(texto) }
fun Regla.esperarSin(texto: String) = waitUntil(10_000) { !hay(texto) }
fun Regla.escribir(campo: String, texto: String) { onNodeWithText(campo).performTextInput(texto) }
fun Regla.tocar(texto: String) { onNodeWithText(texto).performClick() }

/** Adds a client (with a charge in [cat] when given) through the view model and returns its id. */
fun Regla.nuevoCliente(nombre: String, cat: Categoria? = null, monto: Double = 0.0): Long {
    vm.addCliente(nombre, null, null)
    esperar(nombre)
    val id = runBlocking { vm.clientes.first() }.first { it.nombre == nombre }.id
    if (cat != null) {
        vm.addMovimiento(id, TipoMovimiento.FIADO, cat, monto, null)
        waitUntil(10_000) { runBlocking { vm.saldoCliente(id).first() } == monto }
    }
    return id
}

/** Opens a client's detail from the list. */
fun Regla.abrir(nombre: String) { tocar(nombre); esperar("Saldo pendiente") }

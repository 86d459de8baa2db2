package com.zenrefen.fiado.pantallas

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModelProvider
import com.zenrefen.fiado.ui.FiadoViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** Pasos comunes de las pruebas de pantallas, hechos como los haría quien usa la app. */
typealias Regla = AndroidComposeTestRule<*, out ComponentActivity>

val Regla.vm get() = ViewModelProvider(activity)[FiadoViewModel::class.java]

/** Abre el drawer deslizando desde el borde y toca la entrada [destino]. */
fun Regla.irA(destino: String) {
    onRoot().performTouchInput { swipeRight() }
    onNode(hasText(destino) and isSelectable()).performClick()
}

fun Regla.esperar(m: SemanticsMatcher) = waitUntil(10_000) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
fun Regla.esperar(texto: String) = esperar(hasText(texto, substring = true))
fun Regla.esperarQueNo(m: SemanticsMatcher) = waitUntil(10_000) { onAllNodes(m).fetchSemanticsNodes().isEmpty() }

/** Un botón de la pantalla (no la entrada del drawer del mismo nombre). */
fun boton(texto: String) = hasText(texto) and hasClickAction() and !isSelectable()

/** Crea un cliente por el view model y devuelve su id. */
fun Regla.cliente(nombre: String): Long {
    vm.addCliente(nombre, null, null)
    var id = 0L
    waitUntil(10_000) { runBlocking { vm.clientes.first() }.firstOrNull { it.nombre == nombre }?.also { id = it.id } != null }
    return id
}

/** Tras tocar un cliente: [pantalla] (algo propio de la lista) ya no está y la ficha muestra su nombre o su id. */
fun Regla.esperarFicha(id: Long, nombre: String, pantalla: SemanticsMatcher) = waitUntil(10_000) {
    onAllNodes(pantalla).fetchSemanticsNodes().isEmpty() &&
        (onAllNodesWithText("Cliente $id").fetchSemanticsNodes() + onAllNodesWithText(nombre).fetchSemanticsNodes()).isNotEmpty()
}

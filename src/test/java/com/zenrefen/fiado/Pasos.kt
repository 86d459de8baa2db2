package com.zenrefen.fiado

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.zenrefen.fiado.data.Categoria
import com.zenrefen.fiado.data.TipoMovimiento
import com.zenrefen.fiado.ui.FiadoViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Steps the screen tests share, done as a user would: waiting for a text, typing, the drawer, quick setup. */
typealias Regla = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

val Regla.vm: FiadoViewModel get() = ViewModelProvider(activity)[FiadoViewModel::class.java]

/** Waits for the condition while running the main thread (the view model's coroutines). */
fun ComposeTestRule.hasta(f: () -> Boolean) = waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); f() }

fun ComposeTestRule.hay(texto: String, parcial: Boolean = true) =
    onAllNodesWithText(texto, substring = parcial).fetchSemanticsNodes().isNotEmpty()
fun ComposeTestRule.esperar(texto: String, parcial: Boolean = true) = hasta { hay(texto, parcial) }
fun ComposeTestRule.esperarSin(texto: String) = hasta { !hay(texto) }
fun ComposeTestRule.esperar(m: SemanticsMatcher) = hasta { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
fun ComposeTestRule.esperarQueNo(m: SemanticsMatcher) = hasta { onAllNodes(m).fetchSemanticsNodes().isEmpty() }
fun ComposeTestRule.escribir(campo: String, texto: String) { onNodeWithText(campo).performTextInput(texto) }
fun ComposeTestRule.tocar(texto: String) { onNodeWithText(texto).performClick() }

/** Waits for a row that shows [monto] beside [etiqueta]. */
fun ComposeTestRule.fila(etiqueta: String, monto: String) = esperar(hasText(monto, substring = true) and hasAnySibling(hasText(etiqueta)))

/** Waits for the figure shown right after [etiqueta] (a headline, not the rows beside it) to read [monto]. */
fun ComposeTestRule.titular(etiqueta: String, monto: String) =
    hasta { runCatching { onNodeWithText(etiqueta).onParent().onChildAt(1).assertTextContains(monto, substring = true) }.isSuccess }

/** A button of the screen (not the drawer entry of the same name). */
fun boton(texto: String) = hasText(texto) and hasClickAction() and !isSelectable()

/** Opens the drawer with a swipe from the edge and taps the entry [destino]. */
fun ComposeTestRule.irA(destino: String) {
    onRoot().performTouchInput { swipeRight() }
    onNode(hasText(destino) and isSelectable()).performClick()
}

/** Adds a client (with a charge in [cat] when given) through the view model and returns its id. */
fun Regla.nuevoCliente(nombre: String, cat: Categoria? = null, monto: Double = 0.0): Long {
    vm.addCliente(nombre, null, null)
    var id = 0L
    hasta { runBlocking { vm.clientes.first() }.firstOrNull { it.nombre == nombre }?.also { id = it.id } != null }
    if (cat != null) {
        vm.addMovimiento(id, TipoMovimiento.FIADO, cat, monto, null)
        hasta { runBlocking { vm.saldoCliente(id).first() } == monto }
    }
    return id
}

/** Opens a client's detail from the list. */
fun ComposeTestRule.abrir(nombre: String) { esperar(nombre); tocar(nombre); esperar("Saldo pendiente") }

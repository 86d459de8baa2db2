/*
 * Exercises the Faltantes, Gastos and Compras screens and the purchases report in a narrow window.
 * Screens are reached through the drawer. Buttons are found with boton, which skips selectable
 * drawer entries, so a screen button such as "Reporte" or "Hoy" is never confused with a drawer
 * entry of the same name. Totals are checked through fila rows and summary texts that must update
 * after each add or delete.
 */
package com.zenrefen.fiado

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Faltantes, gastos, compras y su reporte. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h700dp")
class ListasTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun faltantesAgregarMarcarLimpiarYBorrar() {
        rule.irA("Faltantes")
        val campo = rule.onNodeWithText("Agregar faltante")
        val agregar = rule.onNodeWithContentDescription("Agregar")
        // A name of only spaces keeps Agregar disabled; performTextReplacement then overwrites the
        // spaces with "Leche".
        campo.performTextInput("   ")
        agregar.assertIsNotEnabled()
        campo.performTextReplacement("Leche"); agregar.performClick()
        rule.esperar(hasText("Leche"))
        // performTextInput appends, so this relies on the field having been emptied after Leche
        // was added.
        campo.performTextInput("Pan"); agregar.performClick()
        rule.esperar(hasText("Pan"))

        // Marking Leche brings up the action bar tagged barraFaltantes. Its second clickable item
        // followed by Borrar removes the marked item, while Pan stays until its own delete icon is
        // used.
        rule.onNode(isToggleable() and hasText("Leche")).performClick()
        val barra = hasClickAction() and hasAnyAncestor(hasTestTag("barraFaltantes"))
        // The test waits until the bar shows exactly two clickable nodes before it taps the second
        // one.
        rule.waitUntil(10_000) { rule.onAllNodes(barra).fetchSemanticsNodes().size == 2 }
        rule.onAllNodes(barra)[1].performClick()
        rule.onNode(boton("Borrar")).performClick()
        rule.esperarQueNo(hasText("Leche"))

        rule.onNodeWithContentDescription("Borrar Pan").performClick()
        rule.esperar("Nada pendiente")
    }

    /**
     * Fills the new-expense dialog and saves it; the caller then waits for the entry to appear.
     */
    private fun nuevoGasto(monto: String, categoria: String) {
        rule.onNodeWithContentDescription("Agregar gasto").performClick()
        rule.onNodeWithText("Monto").performTextInput(monto)
        rule.onNodeWithText("Categoría (p. ej. luz, agua)").performTextInput(categoria)
        rule.onNode(boton("Guardar")).performClick()
    }

    @Test fun gastosAgregarTotalesYBorrar() {
        rule.irA("Gastos")
        // The category is shown in upper case, so "luz" is listed as "LUZ".
        nuevoGasto("250", "luz"); rule.esperar("LUZ")
        nuevoGasto("100", "agua"); rule.esperar("AGUA")
        rule.fila("Gastos del mes", "350.00")
        // 250 + 100 = 350 for the month across 2 expenses.
        rule.esperar("Mes: RD$350.00 · 2 gastos")
        rule.onNode(boton("Hoy")).performClick()
        // Both expenses were added today, so the Hoy filter shows the same 350 and 2.
        rule.esperar("Hoy: RD$350.00 · 2 gastos")
        // Deleting the 100 expense leaves 250 for the month and the singular "1 gasto".
        rule.onNodeWithContentDescription("Borrar gasto de RD$100.00").performClick()
        rule.fila("Gastos del mes", "250.00")
        rule.esperar("Hoy: RD$250.00 · 1 gasto")
    }

    /**
     * An amount of 0 keeps Guardar disabled.
     */
    @Test fun gastoDeMontoCeroNoSeGuarda() {
        rule.irA("Gastos")
        rule.onNodeWithContentDescription("Agregar gasto").performClick()
        rule.onNodeWithText("Monto").performTextInput("0")
        rule.onNode(boton("Guardar")).assertIsNotEnabled()
    }

    private fun nuevaCompra(monto: String, nota: String) {
        rule.onNodeWithContentDescription("Agregar compra").performClick()
        rule.onNodeWithText("Monto").performTextInput(monto)
        rule.onNodeWithText("Nota (opcional)").performTextInput(nota)
        rule.onNode(boton("Guardar")).performClick()
    }

    @Test fun comprasAgregarReporteYBorrar() {
        rule.irA("Compras")
        rule.onNodeWithContentDescription("Agregar compra").performClick()
        rule.onNodeWithText("Monto").performTextInput("0")
        rule.onNode(boton("Guardar")).assertIsNotEnabled()
        // The zero-amount dialog is cancelled so that nuevaCompra starts from a closed dialog.
        rule.onNode(boton("Cancelar")).performClick()
        nuevaCompra("300", "arroz"); rule.esperar("arroz")
        nuevaCompra("200", "hielo"); rule.esperar("hielo")
        // 300 + 200 = 500 in purchases for the month.
        rule.fila("Compras del mes", "RD$500.00")

        rule.onNode(boton("Reporte")).performClick()
        rule.esperar("Total: RD$500.00"); rule.esperar("Compras: 2")
        rule.onNode(boton("Hoy")).performClick()
        // Under Hoy the heading changes to start with "Hoy:" and the totals stay the same, since
        // both purchases are from today.
        rule.esperar(hasText("Hoy:", substring = true)); rule.esperar("Total: RD$500.00"); rule.esperar("Compras: 2")
        rule.onNodeWithContentDescription("Volver").performClick()

        // The first delete button must remove hielo, the later 200 purchase; the monthly total
        // then drops to 300.
        rule.onAllNodesWithContentDescription("Borrar compra").onFirst().performClick()
        rule.fila("Compras del mes", "RD$300.00")
        rule.esperarQueNo(hasText("hielo", substring = true))
    }
}

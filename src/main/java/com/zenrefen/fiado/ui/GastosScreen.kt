/*
 * Gastos: the month total, a summary for a chosen range (as the purchases report has it), the list
 * of expenses with delete, and a dialog to add one (amount > 0, category, note).
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Shows the month total, a summary for the chosen range, and the list of expenses, each with
 * delete. The screen holds the selected range, the last summary and whether the add dialog is
 * open. Saving the dialog calls addGasto. The new row then arrives through model.gastos, which
 * also re-runs the summary effect.
 */
@Composable
internal fun GastosScreen(model: FiadoViewModel, onBack: () -> Unit) {
    val gastos by model.gastos.collectAsState(initial = emptyList())
    // The gastosMes flow is built once inside remember, so recomposition does not create a new
    // flow and restart collection. It reads 0.0 until the flow emits.
    val totalMes by remember { model.gastosMes() }.collectAsState(initial = 0.0)
    var rango by remember { mutableStateOf(RangoReporte.MES) }
    // Holds the range total and count; it stays (0.0, 0) until the effect below first completes.
    var resumen by remember { mutableStateOf(0.0 to 0) }
    // Re-run when the range or the list changes, so the summary follows adds and deletes.
    LaunchedEffect(rango, gastos) {
        // rangoMs turns the selected range into start and end bounds. reporteGastosVentana is
        // called with them inside the effect, so it runs in a coroutine and not during
        // composition.
        val (desde, hasta) = rangoMs(rango)
        resumen = model.reporteGastosVentana(desde, hasta)
    }
    var showAdd by remember { mutableStateOf(false) }
    Scaffold(
        topBar = { TopAppBar(title = { Text("Gastos") }, navigationIcon = { BackButton(onBack) }) },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAdd = true }) { Icon(Icons.Filled.Add, contentDescription = "Agregar gasto") }
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)) {
            Card(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Column(Modifier.padding(16.dp)) {
                    Text("Gastos del mes")
                    Text(totalMes.asMoney(), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // One button per RangoReporte entry; tapping one changes rango, which restarts the
                // summary effect.
                RangoReporte.entries.forEach { r -> TextButton(onClick = { rango = r }) { RangoLabel(r, rango) } }
            }
            // The noun follows the count: 1 gives "1 gasto", while 0 or 3 give "0 gastos" or "3
            // gastos".
            Text("${rango.etiqueta}: ${resumen.first.asMoney()} · ${resumen.second} ${if (resumen.second == 1) "gasto" else "gastos"}", fontWeight = FontWeight.SemiBold)
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by expense id, so deleting one does not rebuild the rows after
                // it.
                items(gastos.size, key = { gastos[it].id }) { i ->
                    val g = gastos[i]
                    ListItem(
                        headlineContent = { Text(g.monto.asMoney()) },
                        supportingContent = { Text(listOfNotNull(g.categoria, g.nota, g.fecha.asDate()).joinToString(" · ")) },
                        trailingContent = {
                            IconButton(onClick = { model.deleteGasto(g.id) }) { Icon(Icons.Filled.Delete, contentDescription = "Borrar gasto de ${g.monto.asMoney()}") }
                        },
                    )
                }
            }
        }
    }
    // The dialog is composed only while showAdd is true. Closing it resets the flag, which also
    // throws away the dialog's remembered fields.
    if (showAdd) NuevoGastoDialog(onDismiss = { showAdd = false }) { monto, cat, nota -> model.addGasto(monto, cat, nota) }
}

/**
 * Collects the amount, category and note as text, and passes them to onGuardar once the amount is
 * valid.
 */
@Composable
private fun NuevoGastoDialog(onDismiss: () -> Unit, onGuardar: (Double, String, String?) -> Unit) {
    val montoTxt = remember { mutableStateOf("") }
    val categoria = remember { mutableStateOf("") }
    val nota = remember { mutableStateOf("") }
    val monto = montoTxt.value.toDoubleOrNull()
    // The second argument is true only for a parsed amount above zero, so "0" and "-5" are
    // refused, as is unparseable text. A blank note is sent as null, and the list's listOfNotNull
    // then leaves it out of the row's line.
    Dialogo("Nuevo gasto", monto != null && monto > 0, onDismiss, { onGuardar(monto!!, categoria.value, nota.value.ifBlank { null }) }) {
        CampoTexto(montoTxt, "Monto", KeyboardType.Decimal)
        CampoTexto(categoria, "Categoría (p. ej. luz, agua)")
        CampoTexto(nota, "Nota (opcional)")
    }
}

/*
 * Compose screens for recording purchases and reporting on them over a chosen time window.
 * ComprasScreen collects the view model's purchase list and monthly total, and passes an amount
 * and note confirmed in NuevaCompraDialog to vm.addCompra. ReporteComprasScreen turns the selected
 * RangoReporte into a millisecond window with rangoMs. It asks the view model for that window's
 * total and count, and filters the same purchase list locally for the detail rows.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenrefen.fiado.data.Compra
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// ---- Helpers de formato ----

private fun fmt(v: Double): String =
    "RD$" + String.format(Locale.US, "%,.2f", v)

/**
 * A new formatter is built on every call. It uses the device's default locale and time zone, with
 * a 24-hour clock.
 */
private fun fmtFch(ms: Long): String =
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(ms))

// ---- Lista de compras ----

@Composable
fun ComprasScreen(
    vm: FiadoViewModel,
    onBack: () -> Unit,
    onReporte: () -> Unit,
) {
    val compras by vm.compras.collectAsState(initial = emptyList())
    // The monthly total shows as 0.0 until the flow returned by comprasMes first emits.
    val totalMes by vm.comprasMes().collectAsState(initial = 0.0)
    var showAdd by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ComprasTitle() },
                navigationIcon = { BackButton(onBack) },
                actions = { ReporteButton(onReporte) },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAdd = true }) { AddIcon() }
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            Card(Modifier.fillMaxWidth().padding(16.dp)) {
                TotalMes(totalMes)
            }
            HorizontalDivider()
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                // Items are keyed by id, so ids must be unique, because a lazy list rejects
                // duplicate keys.
                items(compras.size, key = { compras[it].id }) { i ->
                    CompraItem(compras[i], vm)
                }
            }
        }
    }

    // The dialog sits outside the Scaffold. Saving calls addCompra and then closes it. Closing
    // removes it from composition, so its fields start empty on the next open.
    if (showAdd) NuevaCompraDialog(
        onDismiss = { showAdd = false },
        onGuardar = { monto, nota -> vm.addCompra(monto, nota); showAdd = false },
    )
}

// ---- Diálogo nueva compra ----

@Composable
private fun NuevaCompraDialog(
    onDismiss: () -> Unit,
    onGuardar: (Double, String?) -> Unit,
) {
    var montoTxt by remember { mutableStateOf("") }
    var nota by remember { mutableStateOf("") }

    // The amount is parsed again on every recomposition. For example, "0" parses but fails the > 0
    // check, and "1.2.3" gives null, so Save stays disabled in both cases. Because of that check,
    // the !! is only reached with a positive value. A blank note is sent as null.
    val monto = montoTxt.toDoubleOrNull()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onGuardar(monto!!, nota.ifBlank { null }) },
                enabled = monto != null && monto > 0,
            ) { GuardarText() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { CancelarText() } },
        title = { NuevaCompraTitle() },
        text = {
            Column {
                // The filter keeps only digits and dots, so typing "1,250" stores "1250" and a
                // minus sign is dropped.
                OutlinedTextField(
                    value = montoTxt,
                    onValueChange = { montoTxt = it.filter { c -> c.isDigit() || c == '.' } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { MontoLabel() },
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = nota,
                    onValueChange = { nota = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { NotaLabel() },
                )
            }
        },
    )
}

// ---- Reporte de compras ----

@Composable
fun ReporteComprasScreen(vm: FiadoViewModel, onBack: () -> Unit) {
    var rango by remember { mutableStateOf(RangoReporte.MES) }
    // The window is recomputed on every recomposition, so its end always tracks the current time.
    val (desde, hasta) = rangoMs(rango)

    var total by remember { mutableStateOf(0.0) }
    var cantidad by remember { mutableStateOf(0) }
    // The query re-runs only when rango changes, and any earlier run is cancelled. It uses the
    // desde and hasta captured at launch. Total and count keep their previous values until the new
    // result arrives.
    LaunchedEffect(rango) {
        val (t, c) = vm.reporteComprasVentana(desde, hasta)
        total = t; cantidad = c
    }

    val compras by vm.compras.collectAsState(initial = emptyList())
    // Both bounds are inclusive, and fecha is compared in epoch milliseconds.
    val listFiltrada = compras.filter { it.fecha in desde..hasta }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ReporteTitle() },
                navigationIcon = { BackButton(onBack) },
            )
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // There is one button per enum value, in declaration order. RangoLabel also
                // receives the current range so the label can reflect the selection.
                RangoReporte.values().forEach { r ->
                    TextButton(onClick = { rango = r }) {
                        RangoLabel(r, rango)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))

            Card(Modifier.fillMaxWidth()) {
                ReporteResumen(desde, hasta, rango, total, cantidad)
            }

            Spacer(Modifier.height(16.dp))
            Text("Detalle", fontWeight = FontWeight.Bold)
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            LazyColumn {
                items(listFiltrada.size, key = { listFiltrada[it].id }) { i ->
                    CompraRow(listFiltrada[i])
                }
            }
        }
    }
}

// ---- Helpers internos ----

internal fun rangoMs(r: RangoReporte): Pair<Long, Long> {
    // The current instant is read before the calendar is truncated to local midnight and moved
    // back to the range start. It becomes the window's end. For example, at 14:30 on day 15: HOY
    // starts at day 15 00:00, SEMANA at day 8 00:00 (eight calendar days counting today), MES at
    // day 1 00:00, and ANIO on the first day of the year.
    val cal = Calendar.getInstance()
    val ahora = cal.timeInMillis
    // Inicio del período según rango
    cal.apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    when (r) {
        RangoReporte.HOY -> { /* ya es hoy 00:00 */ }
        RangoReporte.SEMANA -> cal.add(Calendar.DAY_OF_YEAR, -7)
        RangoReporte.MES -> cal.set(Calendar.DAY_OF_MONTH, 1)
        RangoReporte.ANIO -> cal.set(Calendar.DAY_OF_YEAR, 1)
    }
    return cal.timeInMillis to ahora
}

/** Rango de fechas de un reporte. */
enum class RangoReporte(val etiqueta: String) { HOY("Hoy"), SEMANA("Semana"), MES("Mes"), ANIO("Año") }

@Composable private fun ComprasTitle() = Text("Compras")
@Composable private fun ReporteTitle() = Text("Reporte de compras")
@Composable private fun NuevaCompraTitle() = Text("Nueva compra")
@Composable private fun GuardarText() = Text("Guardar")
@Composable private fun CancelarText() = Text("Cancelar")
@Composable private fun MontoLabel() = Text("Monto")
@Composable private fun NotaLabel() = Text("Nota (opcional)")
@Composable private fun AddIcon() = Icon(Icons.Filled.Add, contentDescription = "Agregar compra")

@Composable
internal fun BackButton(onBack: () -> Unit) =
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver") }

@Composable
private fun ReporteButton(onReporte: () -> Unit) = TextButton(onClick = onReporte) { Text("Reporte") }

@Composable
private fun TotalMes(totalMes: Double) = Column(Modifier.padding(16.dp)) {
    Text("Compras del mes")
    Text(fmt(totalMes), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
}

/** Una compra de la lista con su botón de borrar. */
@Composable
private fun CompraItem(compra: Compra, vm: FiadoViewModel) = ListItem(
    headlineContent = { Text(fmt(compra.monto)) },
    supportingContent = { Text(listOfNotNull(fmtFch(compra.fecha), compra.nota).joinToString(" · ")) },
    trailingContent = {
        IconButton(onClick = { vm.deleteCompra(compra) }) { Icon(Icons.Filled.Delete, contentDescription = "Borrar compra") }
    },
)

/** Etiqueta de un botón de rango; el seleccionado va en negrita. */
@Composable
internal fun RangoLabel(r: RangoReporte, rango: RangoReporte) =
    Text(r.etiqueta, fontWeight = if (r == rango) FontWeight.Bold else FontWeight.Normal)

@Composable
private fun ReporteResumen(desde: Long, hasta: Long, rango: RangoReporte, total: Double, cantidad: Int) =
    Column(Modifier.padding(16.dp)) {
        Text("${rango.etiqueta}: ${fmtFch(desde)} – ${fmtFch(hasta)}", style = MaterialTheme.typography.bodySmall)
        Text("Total: ${fmt(total)}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text("Compras: $cantidad")
    }

@Composable
private fun CompraRow(compra: Compra) = Row(
    Modifier.fillMaxWidth().padding(vertical = 6.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
) {
    Text(listOfNotNull(fmtFch(compra.fecha), compra.nota).joinToString(" · "), Modifier.weight(1f))
    Text(fmt(compra.monto), fontWeight = FontWeight.SemiBold)
}

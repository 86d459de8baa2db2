/*
 * These are the Compose screens for the cash register ("caja"): opening and closing a shift,
 * listing and deleting past closings, managing cashiers, and summarizing closings over a date
 * range. CajaScreen collects the view model's active register, history and active cashiers as
 * state, and shows either a status card or an open button. Local flags decide which dialog is
 * drawn over the Scaffold: open, close, delete confirmation or error message. AbrirCajaDialog and
 * CerrarCajaDialog only gather input and report it through callbacks, and CajaScreen runs the
 * view-model calls in a coroutine scope tied to the composition. ReporteCajaScreen recomputes its
 * filter and totals from the history on every recomposition.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.zenrefen.fiado.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenrefen.fiado.data.CajaConCajero
import com.zenrefen.fiado.data.Cajero

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Always groups with Locale.US, whatever the device locale, so 1234.5 becomes "RD$1,234.50". The
 * sign lands after the prefix, so -20.0 becomes "RD$-20.00". This is why callers prepend "+"
 * themselves for non-negative values.
 */
internal fun fmtMoney(v: Double): String = "RD$" + String.format(Locale.US, "%,.2f", v)
/**
 * Takes epoch milliseconds and builds a new SimpleDateFormat on each call, using the device locale
 * and default time zone.
 */
private fun fmtFecha(ms: Long): String = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(ms))

// ── CajaScreen ───────────────────────────────────────────────────

@Composable
fun CajaScreen(vm: FiadoViewModel, onBack: () -> Unit, onReporte: () -> Unit = {}) {
    // With an initial value of null, the screen shows the "no active register" branch until the
    // flow first emits.
    val cajaActiva    by vm.cajaActiva.collectAsState(initial = null)
    val historial     by vm.historialCajas.collectAsState(initial = emptyList())
    val cajeros       by vm.cajerosActivos.collectAsState(initial = emptyList())
    // This scope is cancelled when CajaScreen leaves the composition, and any pending abrirCaja or
    // cerrarCaja coroutine is cancelled with it.
    val scope         = rememberCoroutineScope()

    var showAbrir  by remember { mutableStateOf(false) }
    // This flag is owned here and passed down, so the open dialog can disable its inputs and
    // refuse dismissal while abrirCaja is running.
    var isLoading  by remember { mutableStateOf(false) }
    var showCerrar by remember { mutableStateOf(false) }
    var mensaje    by remember { mutableStateOf<String?>(null) }
    // Holds the id of the history entry waiting for delete confirmation. A non-null value makes
    // the confirmation dialog appear below.
    var cajaAEliminar by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Caja") },
                navigationIcon = { IconButton(onClick = onBack) { Text("←") } },
                actions = { TextButton(onClick = onReporte) { Text("Reporte") } }
            )
        }
    ) { pad ->
        Column(modifier = Modifier.fillMaxSize().padding(pad).padding(16.dp)) {

            if (cajaActiva != null) {
                // Copies the delegated state into a local so the card reads one value. The !!
                // holds because this branch is only entered when the value is non-null.
                val caja = cajaActiva!!
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text("Caja Activa", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Text("Cajero: ${caja.cajero.nombre}")
                        Text("Abierto: ${fmtFecha(caja.fechaApertura)}")
                        Text("Fondo inicial: ${fmtMoney(caja.fondoInicial)}")
                        Spacer(Modifier.height(8.dp))
                        Button(onClick = { showCerrar = true }, modifier = Modifier.fillMaxWidth()) {
                            Text("Cerrar Caja")
                        }
                    }
                }
            } else {
                // Disabled when there are no active cashiers, because the open dialog needs one to
                // select.
                Button(
                    onClick = { showAbrir = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = cajeros.isNotEmpty()
                ) { Text("Abrir Caja") }
                if (cajeros.isEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Agrega un cajero en Ajustes → Cajeros antes de abrir caja.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
            Text("Historial", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            LazyColumn {
                // Keyed by id so each row's state stays with its entry if the list reorders. The
                // supporting line shows "—" for an entry with no closing time. A difference of
                // 50.0 appends " | Dif: +RD$50.00", -50.0 appends " | Dif: RD$-50.00", and null
                // appends nothing.
                items(historial, key = { it.id }) { c ->
                    ListItem(
                        headlineContent = { Text(c.cajeroNombre) },
                        supportingContent = {
                            val cierre = c.fechaCierre?.let { fmtFecha(it) } ?: "—"
                            val dif = c.diferencia?.let { d ->
                                val sign = if (d >= 0) "+" else ""
                                " | Dif: $sign${fmtMoney(d)}"
                            } ?: ""
                            Text("$cierre | Fondo: ${fmtMoney(c.fondoInicial)}$dif")
                        },
                        trailingContent = {
                            IconButton(onClick = { cajaAEliminar = c.id }) {
                                // Tapping only records the id; nothing is deleted until the
                                // confirmation dialog is accepted.
                                Text("Borrar", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    )
                }
            }
        }
    }

    // Every exit clears cajaAEliminar: confirm, cancel or an outside dismiss. Confirm first passes
    // the id captured when Borrar was tapped to deleteCaja.
    if (cajaAEliminar != null) {
        AlertDialog(
            onDismissRequest = { cajaAEliminar = null },
            title = { Text("Borrar caja") },
            text = { Text("¿Seguro que quieres borrar este cuadre? Esta acción no se puede deshacer.") },
            confirmButton = {
                TextButton(onClick = {
                    vm.deleteCaja(cajaAEliminar!!)
                    cajaAEliminar = null
                }) { Text("Borrar", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { cajaAEliminar = null }) { Text("Cancelar") } }
        )
    }

    if (showAbrir) {
        // onDismiss ignores requests while isLoading is true, so the dialog cannot close halfway
        // through opening.
        AbrirCajaDialog(
            cajeros   = cajeros,
            isLoading = isLoading,
            onDismiss = { if (!isLoading) showAbrir = false },
            onAbrir   = { cajeroId, fondo ->
                scope.launch {
                    // isLoading is set before the suspend call and reset in finally, so it returns
                    // to false on both success and exception.
                    isLoading = true
                    try {
                        // The dialog closes only when abrirCaja opens the box. On a refusal or an
                        // exception it stays open and the message is stored in mensaje, which
                        // shows the error dialog on top.
                        mensaje = vm.abrirCaja(cajeroId, fondo)
                        if (mensaje == null) showAbrir = false
                    } catch (e: Exception) {
                        mensaje = e.message
                    } finally {
                        isLoading = false
                    }
                }
            }
        )
    }

    // Also requires an active register, so the close dialog disappears if cajaActiva turns null.
    if (showCerrar && cajaActiva != null) {
        // The opening float and opening time are read from the active register at composition and
        // used to compute the expected cash.
        CerrarCajaDialog(
            vm                 = vm,
            fondoInicial       = cajaActiva!!.fondoInicial,
            fechaApertura      = cajaActiva!!.fechaApertura,
            onDismiss          = { showCerrar = false },
            onCerrar           = { conteo, nota ->
                scope.launch {
                    // The dialog closes only after cerrarCaja returns.
                    vm.cerrarCaja(conteo, nota)
                    showCerrar = false
                }
            }
        )
    }

    // Composed last, so the error dialog draws above any other dialog that is open.
    if (mensaje != null) {
        AlertDialog(
            onDismissRequest = { mensaje = null },
            confirmButton = { TextButton(onClick = { mensaje = null }) { Text("OK") } },
            text = { Text(mensaje!!) }
        )
    }
}

/**
 * Collects a cashier and an opening float and hands them to onAbrir. It never calls the view model
 * itself; the caller decides what opening means and drives isLoading.
 */
@Composable
private fun AbrirCajaDialog(
    cajeros: List<Cajero>,
    isLoading: Boolean = false,
    onDismiss: () -> Unit,
    onAbrir: (cajeroId: String, fondo: Double) -> Unit
) {
    var expanded     by remember { mutableStateOf(false) }
    // Defaults to the first cashier, or null when the list is empty. Because it is remembered,
    // later changes to the list do not reset the choice.
    var cajeroSel    by remember { mutableStateOf(cajeros.firstOrNull()) }
    var fondoTxt     by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Abrir Caja") },
        text  = {
            Column {
                // Toggling is ignored while loading, so the menu cannot open mid-request.
                ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { if (!isLoading) expanded = !expanded }) {
                    // Read-only, so a cashier can only be chosen from the menu. menuAnchor
                    // positions the menu relative to this field.
                    OutlinedTextField(
                        value = cajeroSel?.nombre ?: "",
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Cajero") },
                        enabled = !isLoading,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                        modifier = Modifier.menuAnchor().fillMaxWidth()
                    )
                    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        cajeros.forEach { c ->
                            DropdownMenuItem(
                                text = { Text(c.nombre) },
                                onClick = { cajeroSel = c; expanded = false }
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = fondoTxt,
                    onValueChange = { input ->
                        fondoTxt = input.filter { c -> c.isDigit() || c == '.' }
                    },
                    label = { Text("Fondo inicial (RD\$)") },
                    enabled = !isLoading,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onAbrir(cajeroSel!!.id, fondoTxt.toDouble()) },
                enabled = !isLoading && cajeroSel != null && fondoTxt.toDoubleOrNull() != null
            ) {
                // A small spinner replaces the button label while the request runs.
                if (isLoading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text("Abrir")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isLoading) { Text("Cancelar") } }
    )
}

/**
 * Shows the expected cash, a live difference against the typed count and an optional note, then
 * passes the count and note to onCerrar.
 */
@Composable
private fun CerrarCajaDialog(
    vm: FiadoViewModel,
    fondoInicial: Double,
    fechaApertura: Long,
    onDismiss: () -> Unit,
    onCerrar: (conteoFinal: Double, nota: String?) -> Unit
) {
    var conteoTxt         by remember { mutableStateOf("") }
    var nota              by remember { mutableStateOf("") }
    // Starts at the opening float so there is a value to show before the effect below replaces it.
    var totalEsperado     by remember { mutableStateOf(fondoInicial) }

    // Expected cash: opening float plus the cash flow since the register was opened
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once each time the dialog enters the composition. For example,
        // a float of 1000 plus a cash flow of 350 gives 1350.
        totalEsperado = fondoInicial + vm.flujoEfectivoActual(fechaApertura)
    }

    // Null while the field is empty or unparseable. That disables the confirm button, which is
    // what makes conteo!! in onClick hold.
    val conteo = conteoTxt.toDoubleOrNull()
    // For example, with 1350 expected, a count of 1300 gives -50 and 1400 gives +50. A null count
    // hides the difference line entirely.
    val diff   = conteo?.minus(totalEsperado)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Cerrar Caja") },
        text  = {
            Column {
                Text("Esperado: ${fmtMoney(totalEsperado)}")
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = conteoTxt,
                    onValueChange = { input -> conteoTxt = input.filter { c -> c.isDigit() || c == '.' } },
                    label = { Text("Conteo físico (RD\$)") },
                    modifier = Modifier.fillMaxWidth()
                )
                if (diff != null) {
                    Spacer(Modifier.height(8.dp))
                    // A surplus uses the tertiary color, a shortage the error color and an exact
                    // match primary. No "+" is added here, so -50 reads "RD$-50.00".
                    val color = when {
                        diff > 0  -> MaterialTheme.colorScheme.tertiary
                        diff < 0  -> MaterialTheme.colorScheme.error
                        else      -> MaterialTheme.colorScheme.primary
                    }
                    Text(
                        "Diferencia: ${fmtMoney(diff)}",
                        color = color,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.height(8.dp))
                // A blank note is passed to onCerrar as null.
                OutlinedTextField(
                    value = nota,
                    onValueChange = { nota = it },
                    label = { Text("Nota (opcional)") },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onCerrar(conteo!!, nota.takeIf { it.isNotBlank() }) },
                enabled = conteo != null
            ) { Text("Cerrar Caja") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}

// ── CajerosScreen ────────────────────────────────────────────────

@Composable
fun CajerosScreen(vm: FiadoViewModel, onBack: () -> Unit) {
    // Lists every cashier from cajerosTodos, while CajaScreen offers only cajerosActivos for
    // opening.
    val cajeros by vm.cajerosTodos.collectAsState(initial = emptyList())
    var showAdd by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Cajeros") },
                navigationIcon = { IconButton(onClick = onBack) { Text("←") } }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAdd = true }) { Text("+") }
        }
    ) { pad ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)) {
            // Rows are keyed by cashier id, and each one is rendered by CajeroItem with the view
            // model.
            items(cajeros, key = { it.id }) { cajero ->
                CajeroItem(cajero, vm)
            }
        }
    }

    if (showAdd) {
        // Remembered inside the if, so name and PIN are dropped when the dialog closes and start
        // empty the next time.
        var nombre by remember { mutableStateOf("") }
        var pin    by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAdd = false },
            title = { Text("Nuevo Cajero") },
            text  = {
                Column {
                    OutlinedTextField(
                        value = nombre,
                        onValueChange = { nombre = it },
                        label = { Text("Nombre") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(8.dp))
                    // Keeps digits only, capped at six, so "12a3456789" becomes "123456". An empty
                    // PIN is passed to addCajero as null, and the name only has to be non-blank.
                    OutlinedTextField(
                        value = pin,
                        onValueChange = { pin = it.filter { c -> c.isDigit() }.take(6) },
                        label = { Text("PIN (opcional)") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { vm.addCajero(nombre, pin.takeIf { it.isNotBlank() }); showAdd = false },
                    enabled = nombre.isNotBlank()
                ) { Text("Agregar") }
            },
            dismissButton = { TextButton(onClick = { showAdd = false }) { Text("Cancelar") } }
        )
    }
}

// ── ReporteCajaScreen ────────────────────────────────────────────

@Composable
fun ReporteCajaScreen(vm: FiadoViewModel, onBack: () -> Unit) {
    // Defaults to MES. The choice is remembered only while this screen stays in the composition.
    var rango by remember { mutableStateOf(RangoReporte.MES) }
    // Recomputed on every recomposition. The pair is used as an inclusive range against the
    // closing time.
    val (inicio, fin) = rangoMs(rango)
    val cajas by vm.historialCajas.collectAsState(initial = emptyList())

    // Keeps only entries that have a closing time inside inicio..fin, inclusive at both ends, so
    // open registers never reach the report.
    val filtradas = cajas.filter { c ->
        c.fechaCierre != null && c.fechaCierre in inicio..fin
    }

    val totalFondo      = filtradas.sumOf { it.fondoInicial }
    val totalConteo     = filtradas.sumOf { it.conteoFinal ?: 0.0 }
    // Differences net out across entries, so +50 for one cashier and -50 for another give a total
    // of 0.
    val totalDiff       = filtradas.sumOf { it.diferencia ?: 0.0 }
    // groupBy keeps names in order of first appearance, and each list keeps history order.
    // Cashiers who share a name are merged into one group.
    val porCajero       = filtradas.groupBy { it.cajeroNombre }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Reporte de Caja") },
                navigationIcon = { IconButton(onClick = onBack) { Text("←") } }
            )
        }
    ) { pad ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(pad).padding(16.dp)) {
            // The header item holds the range selector and the summary. Changing the range
            // recomposes the screen, which refilters and recomputes the totals.
            item {
                RangoSelector(rango) { rango = it }
                Card(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text("Resumen general", fontWeight = FontWeight.Bold)
                        Text("Cuadres: ${filtradas.size}")
                        Text("Total fondos: ${fmtMoney(totalFondo)}")
                        Text("Total conteo: ${fmtMoney(totalConteo)}")
                        val sign = if (totalDiff >= 0) "+" else ""
                        // Any nonzero total, positive or negative, is shown in the error color;
                        // only exactly 0.0 uses primary.
                        Text("Total diferencia: $sign${fmtMoney(totalDiff)}",
                            color = if (totalDiff != 0.0) MaterialTheme.colorScheme.error
                                    else MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(8.dp))
            }

            // One lazy item per cashier holds all of that cashier's cards, so they compose and
            // scroll as a single block.
            porCajero.forEach { (nombre, lista) ->
                item {
                    Text(nombre, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(vertical = 4.dp))
                    lista.forEach { c ->
                        val closed = c.fechaCierre != null
                        Card(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                            Column(modifier = Modifier.padding(8.dp)) {
                                Text(if (closed) "Cerrada" else "Abierta")
                                Text("Apertura: ${fmtFecha(c.fechaApertura)}",
                                    style = MaterialTheme.typography.bodySmall)
                                if (closed) {
                                    Text("Cierre: ${fmtFecha(c.fechaCierre!!)}",
                                        style = MaterialTheme.typography.bodySmall)
                                }
                                Text("Fondo: ${fmtMoney(c.fondoInicial)}")
                                if (closed) {
                                    // Follows the same sign rule as the summary: non-negative
                                    // values get "+", and any nonzero difference is shown in the
                                    // error color.
                                    val dif = c.diferencia ?: 0.0
                                    val sign = if (dif >= 0) "+" else ""
                                    Text("Conteo: ${fmtMoney(c.conteoFinal ?: 0.0)} | Dif: $sign${fmtMoney(dif)}",
                                        color = if (dif != 0.0) MaterialTheme.colorScheme.error
                                                else MaterialTheme.colorScheme.primary)
                                }
                                // Shown only when the note is non-null and non-blank.
                                if (!c.nota.isNullOrBlank()) {
                                    Text("Nota: ${c.nota}", style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }

            // Added after the header, so the range selector stays visible even when no closings
            // match.
            if (filtradas.isEmpty()) {
                item {
                    Text("No hay cuadres en el rango seleccionado.",
                        modifier = Modifier.padding(top = 16.dp))
                }
            }
        }
    }
}

/** Un cajero con su interruptor de activo/inactivo. */
@Composable
private fun CajeroItem(cajero: Cajero, vm: FiadoViewModel) {
    ListItem(
        headlineContent = { Text(cajero.nombre) },
        supportingContent = { Text(if (cajero.activo) "Activo" else "Inactivo") },
        trailingContent = { Switch(checked = cajero.activo, onCheckedChange = { vm.toggleCajero(cajero) }) }
    )
    HorizontalDivider()
}

/** Fila de botones de rango; el elegido va en negrita. */
@Composable
private fun RangoSelector(rango: RangoReporte, onRango: (RangoReporte) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        RangoReporte.entries.forEach { r -> TextButton(onClick = { onRango(r) }) { RangoLabel(r, rango) } }
    }
}

@Composable
internal fun RangoButtonLabel(r: RangoReporte, rango: MutableState<RangoReporte>) = RangoLabel(r, rango.value)

@Composable
internal fun ReporteCajaCardContent(
    filtradas: List<CajaConCajero>,
    totalDiff: Double,
    rango: MutableState<RangoReporte>,
    totalFondo: Double,
    totalConteo: Double
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text("Resumen (${rango.value.etiqueta})", fontWeight = FontWeight.Bold)
        Text("Cuadres: ${filtradas.size}")
        Text("Total fondos: ${fmtMoney(totalFondo)}")
        Text("Total conteo: ${fmtMoney(totalConteo)}")
        Text("Total diferencia: ${if (totalDiff >= 0) "+" else ""}${fmtMoney(totalDiff)}")
    }
}

/*
 * A client's detail: balance and limit, Cargar / Abonar, balances per category, installment plans,
 * pawns and the latest movements, with the menu to edit or delete the client and every dialog the
 * screen's flags open (limit, charge, payment, loan notice, amortización, delete plan).
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zenrefen.fiado.data.Categoria
import com.zenrefen.fiado.data.Cliente
import com.zenrefen.fiado.data.Movimiento
import com.zenrefen.fiado.data.PlanCuotas
import com.zenrefen.fiado.data.SaldoCategoria
import com.zenrefen.fiado.data.TipoMovimiento
import java.text.SimpleDateFormat
import java.util.Locale

/** Valor de planAEliminar cuando no hay plan por eliminar. */
private const val NINGUNO = -1L

/**
 * Every per-client flow below is keyed on `id`, so opening another client builds fresh flows.
 */
@Composable
internal fun ClienteDetalleScreen(
    model: FiadoViewModel,
    id: Long,
    onBack: () -> Unit,
    onVerCuotas: (Long) -> Unit,
    onVerMovimientos: () -> Unit,
) {
    // `remember(id)` keeps one Flow object across recompositions, so collectAsState does not
    // resubscribe on every frame. The client is null until the first emission.
    val cliente = remember(id) { model.cliente(id) }.collectAsState(initial = null)
    // This flow can emit null, which `saldo` maps to 0.0 so that the content always gets a number.
    val saldoONulo = remember(id) { model.saldoCliente(id) }.collectAsState(initial = 0.0)
    val saldo = remember { derivedStateOf { saldoONulo.value ?: 0.0 } }
    val movs = remember(id) { model.movimientos(id) }.collectAsState(initial = emptyList())
    val planes = remember(id) { model.planesPorCliente(id) }.collectAsState(initial = emptyList())
    // These flows are shared across clients and are not keyed on id. The lists are filtered for
    // this client just below, on every recomposition.
    val saldosCat = model.saldosCategoria.collectAsState(initial = emptyList())
    val empenos = model.empenos.collectAsState(initial = emptyList())
    val tasa = model.tasaPrestamo.collectAsState()

    val misSaldos = saldosCat.value.filter { it.clienteId == id }
    val misEmpenos = empenos.value.filter { it.clienteId == id }
    // Sums every balance row of one category for this client, and gives 0.0 when there is none.
    // For example, two PRESTAMO rows of 300 and 200 give 500.
    val saldoDe = { c: Categoria -> misSaldos.filter { it.categoria == c }.sumOf { it.saldo } }
    // Used as the starting principal of the amortización dialog.
    val saldoPrestamo = saldoDe(Categoria.PRESTAMO)
    // A loan is paid through its cuotas, so Abonar offers the other categories with a balance;
    // with only a loan left it shows the loan notice instead.
    val catsConSaldo = misSaldos.map { it.categoria }.distinct().filter { it != Categoria.PRESTAMO }

    // Each call creates its own remembered Boolean. A flag set to true shows its dialog at the
    // bottom of this function, and the dialog's dismiss sets it back to false.
    val menuOpen = bandera(); val showEdit = bandera(); val showDelete = bandera()
    val showLimite = bandera(); val showCargo = bandera(); val showAbono = bandera()
    val showAvisoPrestamo = bandera(); val showAmortizacion = bandera()
    // Holds the id of the plan awaiting confirmation, or NINGUNO when none is awaiting.
    val planAEliminar = remember { mutableStateOf(NINGUNO) }

    MintScaffold(topBar = { ClienteDetalleTopBar(cliente, onBack, menuOpen, showEdit, showDelete) }) { pad ->
        // The column is as tall as its sections, so it scrolls inside the screen.
        Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // The content receives State objects rather than plain values, so it reads the latest
            // data itself and can raise the flags.
            ClienteDetalleColumnContent(
                pad, misSaldos, misEmpenos, onVerMovimientos, saldo, cliente, showLimite, catsConSaldo,
                saldoPrestamo, showCargo, showAbono, showAvisoPrestamo, showAmortizacion, planes, onVerCuotas,
                planAEliminar, model, movs,
            )
        }
    }

    // While the client is still null, for example before the first emission, no dialog is composed
    // even if its flag is set.
    val c = cliente.value ?: return
    if (showEdit.value) {
        // Editing starts from the stored values; a missing phone or limit becomes an empty field.
        // Saving copies the client, so its id and other fields are kept.
        ClienteDialog(
            "Editar cliente", c.nombre, c.telefono.orEmpty(), c.limiteCredito?.texto().orEmpty(),
            onDismiss = { showEdit.value = false },
        ) { nombre, telefono, limite -> model.updateCliente(c.copy(nombre = nombre, telefono = telefono, limiteCredito = limite)) }
    }
    if (showDelete.value) {
        // After deleting, the screen leaves with onBack. Confirmar then also runs onDismiss, which
        // resets the flag.
        Confirmar("Eliminar cliente", "¿Eliminar a ${c.nombre}?", { showDelete.value = false }) {
            model.deleteCliente(c); onBack()
        }
    }
    if (showLimite.value) {
        // With `opcional` set, a blank field saves null, which removes the limit.
        MontoDialog("Límite de crédito", "Límite (vacío = sin límite)", c.limiteCredito?.texto().orEmpty(), opcional = true,
            onDismiss = { showLimite.value = false }) { model.updateCliente(c.copy(limiteCredito = it)) }
    }
    if (showCargo.value) {
        // A charge can go to any category, and only this dialog turns on the pawn fields.
        MovimientoDialog("Nuevo cargo", Categoria.entries, prendas = true, onDismiss = { showCargo.value = false }) { cat, monto, nota, prenda, valor, fecha ->
            model.addMovimiento(id, TipoMovimiento.FIADO, cat, monto, nota, prenda, valor, fecha)
        }
    }
    if (showAbono.value) {
        // Each option shows its current balance. MovimientoDialog preselects the first option, so
        // this list must not be empty when the dialog opens.
        MovimientoDialog("Nuevo abono", catsConSaldo, { saldoDe(it).asMoney() }, onDismiss = { showAbono.value = false }) { cat, monto, nota, _, _, _ ->
            model.addMovimiento(id, TipoMovimiento.ABONO, cat, monto, nota)
        }
    }
    if (showAvisoPrestamo.value) {
        // Without onConfirmar, Confirmar acts as a notice with a single "Entendido" button.
        Confirmar(
            "Préstamo",
            "El préstamo se paga por cuotas: crea un plan de cuotas en \"Saldos por categoría\", ábrelo y marca cada cuota pagada.",
            { showAvisoPrestamo.value = false },
        )
    }
    if (showAmortizacion.value) {
        // The dialog is prefilled with the loan balance and the loan rate from Ajustes, and both
        // can be edited.
        AmortizacionDialog(saldoPrestamo, tasa.value, { showAmortizacion.value = false }) { principal, t, n, frec ->
            model.crearPlanCuotas(id, principal, t, n, frec)
        }
    }
    // Confirmar runs onConfirmar before onDismiss. deletePlanCuotas therefore still reads the
    // chosen id, and only afterwards is the value reset to NINGUNO.
    if (planAEliminar.value != NINGUNO) {
        Confirmar("Eliminar plan", "¿Eliminar este plan y sus cuotas?", { planAEliminar.value = NINGUNO }) {
            model.deletePlanCuotas(planAEliminar.value)
        }
    }
}

/**
 * The remembered state belongs to the call site, so each call gives an independent flag. Calls
 * must stay unconditional and in a fixed order across recompositions.
 */
@Composable
private fun bandera() = remember { mutableStateOf(false) }

/** 500.0 → "500", 12.5 → "12.5": the text a number field starts with. */
private fun Double.texto(): String = if (this % 1.0 == 0.0) toLong().toString() else toString()

/** "dd/MM/yyyy" → epoch ms, or null when the text is not such a date. */
private fun leerFecha(s: String): Long? =
    runCatching { SimpleDateFormat("dd/MM/yyyy", Locale("es", "DO")).apply { isLenient = false }.parse(s.trim())?.time }.getOrNull()

@Composable
internal fun ClienteDetalleTitle(cliente: State<Cliente?>) {
    Column {
        // The name is empty while the client is loading, and the phone line is drawn only when a
        // phone is stored.
        Text(cliente.value?.nombre.orEmpty(), fontWeight = FontWeight.Bold, color = brand.ink)
        cliente.value?.telefono?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = brand.muted) }
    }
}

/**
 * Reuses the back button of the movements screen.
 */
@Composable
internal fun ClienteDetalleNavigation(onBack: () -> Unit) = MovimientosScreenBackButton(onBack)

@Composable
internal fun ColumnScope.ClienteDetalleMenuItems(
    menuOpen: MutableState<Boolean>,
    showEdit: MutableState<Boolean>,
    showDelete: MutableState<Boolean>,
) {
    // Each item closes the menu first and then raises its dialog flag.
    DropdownMenuItem(text = { Text("Editar") }, onClick = { menuOpen.value = false; showEdit.value = true })
    DropdownMenuItem(text = { Text("Eliminar") }, onClick = { menuOpen.value = false; showDelete.value = true })
}

/** Balance per category; the loan row offers to split it into cuotas. */
@Composable
internal fun ClienteDetalleSaldosCategoria(misSaldos: List<SaldoCategoria>, showAmortizacion: MutableState<Boolean>) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Saldos por categoría", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, color = brand.ink)
        // There is one row per balance entry; only the loan row gets the "Crear cuotas" button.
        misSaldos.forEach { s ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(categoriaLabel(s.categoria), Modifier.weight(1f), color = brand.ink)
                if (s.categoria == Categoria.PRESTAMO) {
                    TextButton(onClick = { showAmortizacion.value = true }) { Text("Crear cuotas") }
                }
                Text(s.saldo.asMoney(), fontWeight = FontWeight.SemiBold, color = brand.debt)
            }
        }
    }
}

/** One installment plan: amount and rate, total with interest split in cuotas, frequency and date. */
@Composable
internal fun ClienteDetalleCuota(plan: PlanCuotas, frec: FrecuenciaCuota, planAEliminar: MutableState<Long>) {
    // The delete icon only records the plan id. The plan is removed after the confirmation in
    // ClienteDetalleScreen.
    TarjetaConBorrar("Eliminar plan", { planAEliminar.value = plan.id }) {
        // The rate is printed through `texto`, so 10.0 shows as "10 %".
        Text("Préstamo de ${plan.principal.asMoney()} al ${plan.tasa.texto()} %", fontWeight = FontWeight.SemiBold, color = brand.ink)
        // The total, the number of cuotas and the cuota amount are read from the plan's own
        // values, not computed here.
        Detalle("Total ${plan.totalConInteres.asMoney()} · ${plan.numCuotas} × ${plan.montoCuota.asMoney()}")
        Detalle("${frec.etiqueta} · desde ${plan.fechaCreacion.asDateOnly()}")
    }
}

@Composable
internal fun PrendaCard(prenda: String?, valorPrenda: Double?, fechaLimite: Long?, montoAdelantado: Double, onEliminar: () -> Unit) {
    // Value and deadline lines are skipped when they are null; the advanced amount is always
    // shown.
    GlassCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        TarjetaConBorrar("Eliminar prenda", onEliminar) {
            Text(prenda ?: "Prenda", fontWeight = FontWeight.SemiBold, color = brand.ink)
            valorPrenda?.let { Detalle("Valor: ${it.asMoney()}") }
            Detalle("Adelantado: ${montoAdelantado.asMoney()}")
            fechaLimite?.let { Detalle("Fecha límite: ${it.asDateOnly()}") }
        }
    }
}

/** Card body: the lines on the left, a delete icon on the right. */
@Composable
private fun TarjetaConBorrar(borrar: String, onBorrar: () -> Unit, lineas: @Composable ColumnScope.() -> Unit) {
    Row(Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weighted column takes the remaining width, so the delete icon stays at the right
        // edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), content = lineas)
        IconButton(onClick = onBorrar) { Icon(Icons.Filled.Delete, contentDescription = borrar) }
    }
}

@Composable
private fun Detalle(texto: String) = Text(texto, style = MaterialTheme.typography.bodySmall, color = brand.muted)

/** The latest movements; the whole card opens the full list. */
@Composable
internal fun ClienteDetalleMovimientos(movs: State<List<Movimiento>>) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth()) {
            Text("Movimientos", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, color = brand.ink)
            // The count covers every movement, while the list below shows at most five.
            Text("Ver todos (${movs.value.size})", style = MaterialTheme.typography.labelMedium, color = brand.accent)
        }
        if (movs.value.isEmpty()) Detalle("Sin movimientos")
        // Shows the first five in the order the flow emits them.
        movs.value.take(5).forEach { m ->
            Row(Modifier.fillMaxWidth()) {
                Text("${movimientoTitulo(m)} · ${m.fecha.asDateOnly()}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = brand.ink)
                MontoMovimiento(m)
            }
        }
    }
}

/** Confirmation (with [onConfirmar]: Eliminar / Cancelar) or notice (without it: Entendido). */
@Composable
private fun Confirmar(titulo: String, texto: String, onDismiss: () -> Unit, onConfirmar: (() -> Unit)? = null) {
    // dismissButton is null for a notice, so only the confirm button appears.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(titulo) },
        text = { Text(texto) },
        confirmButton = {
            TextButton(onClick = { onConfirmar?.invoke(); onDismiss() }) { Text(if (onConfirmar != null) "Eliminar" else "Entendido") }
        },
        dismissButton = onConfirmar?.let { { TextButton(onClick = onDismiss) { Text("Cancelar") } } },
    )
}

/** One amount; blank is accepted (as null) only when [opcional], otherwise it must be above 0. */
@Composable
internal fun MontoDialog(
    titulo: String,
    etiqueta: String,
    inicial: String = "",
    opcional: Boolean = false,
    onDismiss: () -> Unit,
    onGuardar: (Double?) -> Unit,
) {
    // Not keyed, so `inicial` is read only when the dialog is first composed.
    val texto = remember { mutableStateOf(inicial) }
    val monto = texto.value.toDoubleOrNull()
    // Blank text is accepted only when `opcional`, in which case onGuardar gets null. Other text
    // must parse to a value above 0. For example, "0" and "abc" keep Guardar disabled.
    Dialogo(titulo, if (texto.value.isBlank()) opcional else monto != null && monto > 0, onDismiss, { onGuardar(monto) }) {
        CampoTexto(texto, etiqueta, KeyboardType.Decimal)
    }
}

/**
 * A charge or a payment: one of [opciones] (with [detalle], e.g. its balance), amount above 0 and
 * note; an Empeño charge also asks for the prenda (required), its value and fecha límite.
 */
@Composable
private fun MovimientoDialog(
    titulo: String,
    opciones: List<Categoria>,
    detalle: (Categoria) -> String = { "" },
    prendas: Boolean = false,
    onDismiss: () -> Unit,
    onGuardar: (Categoria, Double, String?, String?, Double?, Long?) -> Unit,
) {
    // The first option is preselected, so calling with an empty list throws.
    val cat = remember { mutableStateOf(opciones.first()) }
    val monto = remember { mutableStateOf("") }
    val nota = remember { mutableStateOf("") }
    val prenda = remember { mutableStateOf("") }
    val valor = remember { mutableStateOf("") }
    val fecha = remember { mutableStateOf("") }
    val montoNum = monto.value.toDoubleOrNull()
    // The pawn fields apply only when `prendas` is on and Empeño is selected, so the payment
    // dialog never asks for them.
    val empeno = prendas && cat.value == Categoria.EMPENO
    val fechaMs = leerFecha(fecha.value)
    // The amount must be above 0. For a pawn, the prenda must also be filled, and the date must be
    // blank or parse. A blank date passes with fechaMs null; an unparseable one blocks saving.
    val puede = montoNum != null && montoNum > 0 &&
        (!empeno || (prenda.value.isNotBlank() && (fecha.value.isBlank() || fechaMs != null)))
    // montoNum is non-null whenever `puede` is true, which is what makes the `!!` below hold. The
    // note is passed as typed, even when empty.
    Dialogo(titulo, puede, onDismiss, {
        // The view model keeps the pawn fields only for an Empeño charge.
        onGuardar(cat.value, montoNum!!, nota.value, prenda.value, valor.value.toDoubleOrNull(), fechaMs)
    }) {
        // The whole row is the click target. The RadioButton has no onClick of its own, so the
        // row's selectable handles the tap.
        opciones.forEach { c ->
            Row(
                Modifier.fillMaxWidth().selectable(cat.value == c) { cat.value = c },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = cat.value == c, onClick = null)
                Text(categoriaLabel(c), Modifier.weight(1f).padding(start = 8.dp))
                Text(detalle(c), color = brand.muted)
            }
        }
        CampoTexto(monto, "Monto", KeyboardType.Decimal)
        CampoTexto(nota, "Nota")
        // The typed pawn values stay in state if the user switches to another category, but they
        // are hidden while it is selected.
        if (empeno) {
            CampoTexto(prenda, "Prenda")
            CampoTexto(valor, "Valor de la prenda", KeyboardType.Decimal)
            CampoTexto(fecha, "Fecha límite (dd/mm/aaaa)")
        }
    }
}

/** Amortización: principal (the loan balance), rate (Ajustes' loan rate), number of cuotas, frequency. */
@Composable
private fun AmortizacionDialog(
    principal0: Double,
    tasa0: Double,
    onDismiss: () -> Unit,
    onCrear: (Double, Double, Int, FrecuenciaCuota) -> Unit,
) {
    // Prefilled through `texto`, so a balance of 500.0 starts as "500".
    val principal = remember { mutableStateOf(principal0.texto()) }
    val tasa = remember { mutableStateOf(tasa0.texto()) }
    val num = remember { mutableStateOf("") }
    val frec = remember { mutableStateOf(FrecuenciaCuota.MENSUAL) }
    val p = principal.value.toDoubleOrNull()
    val t = tasa.value.toDoubleOrNull()
    val n = num.value.toIntOrNull()
    // Creating needs a positive principal, a parseable rate and a whole number of cuotas above 0.
    // A rate of 0 is accepted. These checks make the `!!` calls in onCrear hold.
    Dialogo("Plan de cuotas", p != null && p > 0 && t != null && n != null && n > 0, onDismiss, { onCrear(p!!, t!!, n!!, frec.value) }) {
        CampoTexto(principal, "Monto prestado", KeyboardType.Decimal)
        CampoTexto(tasa, "Interés (%)", KeyboardType.Decimal)
        CampoTexto(num, "Número de cuotas", KeyboardType.Number)
        // The chips scroll sideways when there are too many frequencies for the dialog's width.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FrecuenciaCuota.entries.forEach { f ->
                FilterChip(selected = frec.value == f, onClick = { frec.value = f }, label = { Text(f.etiqueta) })
            }
        }
    }
}

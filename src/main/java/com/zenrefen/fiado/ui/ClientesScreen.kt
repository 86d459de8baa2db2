/*
 * The start screen: the clients with the total owed and one bar per category, filtered by the
 * search text (name or phone) and the chosen category, and the dialog that adds a client. Also the
 * client form, the dialog frame and the text field that the other dialogs share.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zenrefen.fiado.data.Categoria

@Composable
internal fun ClientesScreen(
    vm: FiadoViewModel,
    onAbrirCliente: (Long) -> Unit,
    onMenu: () -> Unit,
    onReporte: () -> Unit,
    onAjustes: () -> Unit,
    onBalance: () -> Unit,
    onFaltantes: () -> Unit,
) {
    val clientes = vm.clientes.collectAsState(initial = emptyList())
    val totalONulo = vm.totalPorCobrar.collectAsState(initial = 0.0)
    val total = remember { derivedStateOf { totalONulo.value ?: 0.0 } }
    val saldosCat = vm.saldosCategoria.collectAsState(initial = emptyList())
    val query = remember { mutableStateOf("") }
    val filtroCat = remember { mutableStateOf<Categoria?>(null) }
    val showAdd = remember { mutableStateOf(false) }

    // A client belongs to a category while it owes something in it (saldosCategoria keeps only
    // positive balances). The search matches the name, ignoring case, or the phone.
    val catsPorCliente = saldosCat.value.groupBy({ it.clienteId }, { it.categoria })
    val q = query.value.trim()
    val filtrados = clientes.value.filter { c ->
        (q.isEmpty() || c.nombre.contains(q, ignoreCase = true) || c.telefono?.contains(q) == true) &&
            (filtroCat.value?.let { it in catsPorCliente[c.id].orEmpty() } ?: true)
    }

    MintScaffold(
        topBar = {
            TopAppBar(
                title = { Text("Clientes", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onMenu) { Icon(Icons.Filled.Menu, "Menú") } },
                actions = {
                    AccionBarra(Icons.Filled.Assessment, "Reporte", onReporte)
                    AccionBarra(Icons.Filled.BarChart, "Balance", onBalance)
                    AccionBarra(Icons.Filled.ShoppingCart, "Faltantes", onFaltantes)
                    AccionBarra(Icons.Filled.Settings, "Ajustes", onAjustes)
                },
                colors = barraTransparente(),
            )
        },
        fab = {
            FloatingActionButton(onClick = { showAdd.value = true }, containerColor = brand.pill, contentColor = brand.onPill) {
                Icon(Icons.Filled.Add, "Agregar cliente")
            }
        },
    ) { pad ->
        ClientesScreenContent(
            pad, { showAdd.value = true }, filtrados, catsPorCliente, onAbrirCliente,
            saldosCat, total, query, filtroCat, clientes,
        )
    }

    if (showAdd.value) {
        ClienteDialog("Nuevo cliente", onDismiss = { showAdd.value = false }, onGuardar = vm::addCliente)
    }
}

/** A screen over the mint background: a transparent Scaffold with its top bar and optional FAB. */
@Composable
internal fun MintScaffold(topBar: @Composable () -> Unit, fab: @Composable () -> Unit = {}, content: @Composable (PaddingValues) -> Unit) {
    MintBackground {
        Scaffold(containerColor = Color.Transparent, topBar = topBar, floatingActionButton = fab, content = content)
    }
}

@Composable
internal fun barraTransparente() = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)

@Composable
private fun AccionBarra(icon: ImageVector, label: String, onClick: () -> Unit) =
    IconButton(onClick = onClick) { Icon(icon, contentDescription = label) }

/** One category of the summary card: label and amount over a bar scaled to [max]. */
@Composable
internal fun HomeCatBar(label: String, valor: Double, max: Double) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = brand.heroMuted)
            Text(valor.asMoney(), style = MaterialTheme.typography.labelMedium, color = brand.heroText, fontWeight = FontWeight.SemiBold)
        }
        Box(Modifier.fillMaxWidth().height(6.dp).background(brand.heroText.copy(alpha = 0.15f), RoundedCornerShape(3.dp))) {
            Box(
                Modifier.fillMaxWidth((valor / max).toFloat().coerceIn(0f, 1f)).fillMaxHeight()
                    .background(brand.heroText, RoundedCornerShape(3.dp)),
            )
        }
    }
}

/**
 * Client form (name, phone, credit limit), for a new client and for editing one. Saving is refused
 * while the name is blank or the limit is not a number; it hands over the trimmed name, the phone
 * (null when blank) and the limit (null when blank), and closes.
 */
@Composable
internal fun ClienteDialog(
    titulo: String,
    nombre0: String = "",
    telefono0: String = "",
    limite0: String = "",
    onDismiss: () -> Unit,
    onGuardar: (String, String?, Double?) -> Unit,
) {
    val nombre = remember { mutableStateOf(nombre0) }
    val telefono = remember { mutableStateOf(telefono0) }
    val limite = remember { mutableStateOf(limite0) }
    val limiteNum = limite.value.toDoubleOrNull()
    val puede = nombre.value.isNotBlank() && (limite.value.isBlank() || limiteNum != null)
    Dialogo(titulo, puede, onDismiss, { onGuardar(nombre.value.trim(), telefono.value.trim().ifBlank { null }, limiteNum) }) {
        CampoTexto(nombre, "Nombre")
        CampoTexto(telefono, "Teléfono", KeyboardType.Phone)
        CampoTexto(limite, "Límite de crédito (opcional)", KeyboardType.Decimal)
    }
}

/** AlertDialog with Guardar (enabled when [puede]; it saves and closes) and Cancelar. */
@Composable
internal fun Dialogo(titulo: String, puede: Boolean, onDismiss: () -> Unit, onGuardar: () -> Unit, campos: @Composable ColumnScope.() -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(titulo) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp), content = campos) },
        confirmButton = { TextButton(onClick = { onGuardar(); onDismiss() }, enabled = puede) { Text("Guardar") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}

/** One-line text field bound to [estado]; a Number keyboard keeps only digits, a Decimal one digits and dots. */
@Composable
internal fun CampoTexto(estado: MutableState<String>, etiqueta: String, teclado: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = estado.value,
        onValueChange = { t ->
            estado.value = when (teclado) {
                KeyboardType.Number -> t.filter { it.isDigit() }
                KeyboardType.Decimal -> t.filter { it.isDigit() || it == '.' }
                else -> t
            }
        },
        label = { Text(etiqueta) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = teclado),
        modifier = Modifier.fillMaxWidth(),
    )
}

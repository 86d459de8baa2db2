/*
 * Faltantes: the shopping list. Add an item (blank refused), tick it as bought, delete it, and
 * clear the bought ones after a confirmation.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.zenrefen.fiado.data.Faltante

/**
 * Shows the shopping list from model.faltantes with an input row on top. The typed text and the
 * dialog flag live in remembered state, so they survive recomposition but not leaving the screen.
 * Adding hands the current text to addFaltante and then empties the field. The bar action only
 * learns whether any item is bought. Clearing the bought items goes through the confirmation
 * dialog below.
 */
@Composable
internal fun FaltantesScreen(model: FiadoViewModel, onBack: () -> Unit) {
    // Starts as an empty list, so the first frame shows the empty state until the flow emits.
    val list by model.faltantes.collectAsState(initial = emptyList())
    // Kept as a MutableState object rather than a delegate, so the same flag can be handed to
    // FaltantesActions and read by the dialog below.
    val showBorrarComprados = remember { mutableStateOf(false) }
    var nuevo by remember { mutableStateOf("") }
    // Nothing here checks for blank text; only the add button's enabled flag stops "" or "   "
    // from reaching addFaltante. The text goes through exactly as typed.
    val agregar = { model.addFaltante(nuevo); nuevo = "" }
    // The Faltante… objects are called directly: passed as values, the compiled classes lack the
    // bridge method a function-type caller needs (AbstractMethodError at runtime).
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Faltantes") },
                modifier = Modifier.testTag("barraFaltantes"),
                navigationIcon = { FaltantesNavigationIcon(onBack)() },
                actions = { FaltantesActions(list.any { it.comprado }, showBorrarComprados)(this) },
            )
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // The field takes weight(1f), so it fills the width left over and the add button stays
            // at the end of the row.
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(nuevo, { nuevo = it }, Modifier.weight(1f), label = { Text("Agregar faltante") }, singleLine = true)
                IconButton(onClick = agregar, enabled = nuevo.isNotBlank()) { Icon(Icons.Filled.Add, contentDescription = "Agregar") }
            }
            // The empty message is drawn above the LazyColumn, which is still composed but has no
            // rows.
            if (list.isEmpty()) EstadoVacio("Nada pendiente", "Anota lo que falta en el colmado.")
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Rows are indexed into list, and each key comes from the item id, so a row keeps
                // its state when items before it are added or removed.
                items(
                    list.size,
                    key = FaltanteItemKey({ it.id }, list),
                    contentType = FaltanteItemContentType(FaltanteDefaultContentType, list),
                ) { FaltanteItemContent(list, model)(this, it) }
            }
        }
    }
    // Drawn outside the Scaffold and only while the flag is true. Dismissing or tapping Cancelar
    // just lowers the flag; only Borrar calls limpiarComprados.
    if (showBorrarComprados.value) AlertDialog(
        onDismissRequest = { showBorrarComprados.value = false },
        title = { Text("¿Borrar comprados?") },
        text = { Text("Se quitarán de la lista los faltantes marcados como comprados.") },
        confirmButton = { TextButton(onClick = { model.limpiarComprados(); showBorrarComprados.value = false }) { Text("Borrar") } },
        dismissButton = { TextButton(onClick = { showBorrarComprados.value = false }) { Text("Cancelar") } },
    )
}

/** Un faltante: la fila marca o desmarca comprado; nombre tachado si se compró, y borrar. */
@Composable
internal fun FaltanteRow(faltante: Faltante, onToggle: () -> Unit, onDelete: () -> Unit) =
    Row(
        Modifier.fillMaxWidth().toggleable(faltante.comprado, role = Role.Checkbox) { onToggle() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With onCheckedChange set to null, the checkbox is not a click target of its own. The
        // row's toggleable takes the tap and reports the checkbox role, so one tap calls onToggle
        // once.
        Checkbox(checked = faltante.comprado, onCheckedChange = null)
        // A bought item is drawn muted and struck through; a pending one is drawn in ink with no
        // decoration.
        Text(
            faltante.nombre,
            Modifier.weight(1f),
            color = if (faltante.comprado) brand.muted else brand.ink,
            textDecoration = if (faltante.comprado) TextDecoration.LineThrough else null,
        )
        // The delete button sits outside the text's weight, and its description carries the item
        // name, so each row's button can be told apart.
        IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "Borrar ${faltante.nombre}") }
    }

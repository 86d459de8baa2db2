/*
 * A client's movements, newest first, each with a delete icon; also the movement title and signed
 * amount that the client detail's movements card shows too, and the back-arrow top bar.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenrefen.fiado.data.Movimiento
import com.zenrefen.fiado.data.TipoMovimiento

/**
 * Lists one client's movements under a bar that shows the client's name. Both flows are looked up
 * by clienteId, and the list body receives the movements state together with the model.
 */
@Composable
internal fun MovimientosScreen(model: FiadoViewModel, clienteId: Long, onBack: () -> Unit) {
    // remember(clienteId) keeps the same flow across recompositions and builds a new one only when
    // the client id changes. The State itself is passed down, not its value.
    val movs = remember(clienteId) { model.movimientos(clienteId) }.collectAsState(initial = emptyList())
    // The client is null until its flow emits, and the bar then shows no subtitle.
    val cliente = remember(clienteId) { model.cliente(clienteId) }.collectAsState(initial = null)
    MintScaffold(topBar = { BarraSimple("Movimientos", cliente.value?.nombre, onBack) }) { pad ->
        MovimientosScreenContent(pad, movs, model)
    }
}

/** Transparent top bar with a back arrow, a title and an optional subtitle. */
@Composable
internal fun BarraSimple(titulo: String, subtitulo: String?, onBack: () -> Unit) {
    TopAppBar(
        title = {
            Column {
                Text(titulo, fontWeight = FontWeight.Bold)
                // The subtitle line is composed only when a subtitulo is given, so a null leaves
                // the title alone in the bar.
                subtitulo?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = brand.muted) }
            }
        },
        navigationIcon = { MovimientosScreenBackButton(onBack) },
        colors = barraTransparente(),
    )
}

/** "Cargo · Fía", "Abono · Préstamo", … */
internal fun movimientoTitulo(m: Movimiento): String =
    "${if (m.tipo == TipoMovimiento.FIADO) "Cargo" else "Abono"} · ${categoriaLabel(m.categoria)}"

/** The amount, "+" in the debt colour for a charge and "−" in the money colour for a payment. */
@Composable
internal fun MontoMovimiento(m: Movimiento) {
    // Only FIADO counts as a charge; every other tipo is shown with "−" in the money colour, the
    // same split that movimientoTitulo uses for "Cargo" and "Abono".
    val cargo = m.tipo == TipoMovimiento.FIADO
    Text((if (cargo) "+" else "−") + m.monto.asMoney(), fontWeight = FontWeight.Bold, color = if (cargo) brand.debt else brand.money)
}

@Composable
internal fun MovimientoRow(m: Movimiento, onDelete: () -> Unit) {
    // The text column takes weight(1f), so the amount and the delete button stay at the right edge
    // whatever the note's length.
    GlassCard(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(start = 14.dp, top = 10.dp, bottom = 10.dp, end = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(movimientoTitulo(m), fontWeight = FontWeight.SemiBold, color = brand.ink)
                // The note line appears only when the movement has one; the date line is always
                // shown.
                m.nota?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = brand.muted) }
                Text(m.fecha.asDate(), style = MaterialTheme.typography.bodySmall, color = brand.muted)
            }
            // This uses the same sign and colour rule as the client detail card, so both places
            // show a movement the same way.
            MontoMovimiento(m)
            IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "Eliminar movimiento") }
        }
    }
}

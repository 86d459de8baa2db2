/*
 * Préstamos: the clients with a loan balance (from saldosCategoria), their total, and each client
 * opening its detail.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenrefen.fiado.data.Categoria

/**
 * Joins the per-category balances with the client list to show loan debtors and their sum. Both
 * flows start empty, so the screen first shows the empty state and a zero total.
 */
@Composable
internal fun PrestamosScreen(model: FiadoViewModel, onBack: () -> Unit, onAbrirCliente: (Long) -> Unit) {
    val clientes by model.clientes.collectAsState(initial = emptyList())
    val saldos by model.saldosCategoria.collectAsState(initial = emptyList())
    // Indexes clients by id for the join below. A balance whose clienteId has no client in this
    // list is dropped by mapNotNull.
    val porCliente = clientes.associateBy { it.id }
    // One row per client with a loan balance, paired with that client.
    val prestamos = saldos.filter { it.categoria == Categoria.PRESTAMO }.mapNotNull { s -> porCliente[s.clienteId]?.let { it to s.saldo } }
    Scaffold(
        topBar = { TopAppBar(title = { Text("Préstamos") }, navigationIcon = { BackButton(onBack) }) },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            Surface(Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(32.dp), color = brand.pill) {
                Column(Modifier.padding(horizontal = 24.dp, vertical = 16.dp)) {
                    Text("Total prestado", color = brand.onPill, style = MaterialTheme.typography.labelLarge)
                    // The total adds the paired balances. For example, PRESTAMO balances of 200
                    // and 100 for two listed clients give 300, and a FIADO balance of 50 is not
                    // counted.
                    Text(prestamos.sumOf { it.second }.asMoney(), color = brand.onPill, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                }
            }
            // Shown above the list when no client has a loan balance; the total pill still reads
            // the sum of nothing, which is zero.
            if (prestamos.isEmpty()) EstadoVacio("Sin préstamos", "Los clientes con préstamos pendientes aparecerán aquí.")
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each row is keyed by client id and, with PRESTAMO as its only category, opens
                // that client through onAbrirCliente.
                items(prestamos, key = { it.first.id }) { (c, saldo) ->
                    ClienteRow(c.nombre, c.telefono, saldo, false, null, listOf(Categoria.PRESTAMO)) { onAbrirCliente(c.id) }
                }
            }
        }
    }
}

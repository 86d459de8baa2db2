/*
 * A plan's cuotas with due date, amount, mora and paid state: mark one paid (the view model adds
 * its payment), unmark it (removes that payment), or add mora to a pending one.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenrefen.fiado.data.Cuota

@Composable
internal fun CuotasScreen(model: FiadoViewModel, planId: Long, onBack: () -> Unit) {
    val cuotas = remember(planId) { model.cuotasPorPlan(planId) }.collectAsState(initial = emptyList())
    val cuotaMora = remember { mutableStateOf<Cuota?>(null) }
    MintScaffold(topBar = { BarraSimple("Cuotas", null, onBack) }) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(cuotas.value, key = { it.id }) { c -> CuotaRow(c, model, cuotaMora) }
        }
    }
    cuotaMora.value?.let { c ->
        MontoDialog("Mora de la cuota #${c.numero}", "Monto de la mora", onDismiss = { cuotaMora.value = null }) { monto ->
            monto?.let { model.agregarMora(c.id, it) }
        }
    }
}

@Composable
private fun CuotaRow(c: Cuota, model: FiadoViewModel, cuotaMora: MutableState<Cuota?>) {
    val pago = c.fechaPago
    GlassCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(Modifier.fillMaxWidth()) {
                Text("Cuota #${c.numero}", Modifier.weight(1f), fontWeight = FontWeight.SemiBold, color = brand.ink)
                Text(c.monto.asMoney(), fontWeight = FontWeight.Bold, color = if (pago != null) brand.money else brand.debt)
            }
            val linea = MaterialTheme.typography.bodySmall
            Text("Vence: ${c.fechaVencimiento.asDateOnly()}", style = linea, color = brand.muted)
            if (c.mora > 0.0) Text("Mora: ${c.mora.asMoney()}", style = linea, color = brand.debt)
            Text(pago?.let { "Pagada el ${it.asDateOnly()}" } ?: "Pendiente", style = linea, color = if (pago != null) brand.money else brand.muted)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                if (pago != null) {
                    TextButton(onClick = { model.desmarcarCuotaPagada(c.id) }) { Text("Desmarcar") }
                } else {
                    TextButton(onClick = { cuotaMora.value = c }) { Text("Agregar mora") }
                    TextButton(onClick = { model.marcarCuotaPagada(c.id) }) { Text("Marcar pagada") }
                }
            }
        }
    }
}

/*
 * Balance: what the street owes, what was collected and lent on credit this month, and this
 * month's purchases and expenses.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun DashboardScreen(model: FiadoViewModel, onBack: () -> Unit) {
    val porCobrar by model.totalPorCobrar.collectAsState(initial = 0.0)
    val cobrado by model.cobradoMes.collectAsState(initial = 0.0)
    val fiado by model.fiadoMes.collectAsState(initial = 0.0)
    // comprasMes()/gastosMes() build a new flow per call: keep one per screen.
    val compras by remember { model.comprasMes() }.collectAsState(initial = 0.0)
    val gastos by remember { model.gastosMes() }.collectAsState(initial = 0.0)
    Scaffold(
        topBar = { TopAppBar(title = { Text("Balance") }, navigationIcon = { BackButton(onBack) }) },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            BalanceFila("Por cobrar", porCobrar ?: 0.0, brand.debt)
            BalanceFila("Cobrado este mes", cobrado, brand.money)
            BalanceFila("Fiado este mes", fiado, brand.debt)
            BalanceFila("Compras del mes", compras, brand.ink)
            BalanceFila("Gastos del mes", gastos, brand.ink)
        }
    }
}

@Composable
private fun BalanceFila(label: String, valor: Double, color: Color) = GlassCard(Modifier.fillMaxWidth()) {
    Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = brand.muted)
        Text(valor.asMoney(), color = color, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

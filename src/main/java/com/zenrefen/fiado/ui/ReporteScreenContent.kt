/*
 * Renders the report tab as one column: a rounded pill showing the precomputed total and the
 * debtors, an empty-state message when nobody owes, then a lazy list of client rows. All data
 * arrives as parameters, and nothing here is computed or remembered.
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
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenrefen.fiado.data.Categoria
import com.zenrefen.fiado.data.ClienteConSaldo

/**
 * Pestaña "Reporte": resumen de quién te debe.
 */
@Composable
fun ReporteScreenContent(
    pad: PaddingValues,
    deudores: List<ClienteConSaldo>,
    catsPorCliente: Map<Long, List<Categoria>>,
    total: Double,
) {
    // The caller's padding is applied once here, so the pill, the message and the list all sit
    // inside it.
    Column(
        Modifier
            .fillMaxSize()
            .padding(pad),
    ) {
        // Total de la calle.
        Surface(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(32.dp),
            color = brand.pill,
        ) {
            ReporteScreenTotal(total, deudores)
        }

        // With no debtors, the message appears above the list, which then composes zero rows.
        if (deudores.isEmpty()) {
            EstadoVacio("Nadie debe \uD83C\uDF89", "Cuando alguien tenga saldo pendiente, aparecerá aquí.")
        }

        // The 96dp bottom padding leaves scrollable room under the last row.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Rows are keyed by id, so ids must be unique or the list throws; a client missing
            // from catsPorCliente gets no categories.
            items(deudores, key = { it.id }) { d ->
                ClienteRow(
                    nombre = d.nombre,
                    telefono = null,
                    saldo = d.saldo,
                    sobreLimite = d.sobreLimite,
                    limiteCredito = d.limiteCredito,
                    categorias = catsPorCliente[d.id].orEmpty(),
                    onClick = {},
                )
            }
        }
    }
}

/*
 * Builds the header block at the top of a lazy-list cash report: a row of range buttons, a card of
 * summary totals, then a bold "Por cajero" title and divider. The selected range lives in the
 * shared MutableState `rango`, which the buttons write and the label and card content receive. The
 * filtered list and the three totals come in precomputed, so this item only lays them out.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenrefen.fiado.data.CajaConCajero

class ReporteCajaHeaderItem(
    private val rango: MutableState<RangoReporte>,
    private val filtradas: List<CajaConCajero>,
    private val totalDiff: Double,
    private val totalFondo: Double,
    private val totalConteo: Double
) {
    @Composable
    fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // One TextButton per RangoReporte constant, in declaration order; a click stores that
            // constant in `rango`, so composables that read `rango.value` recompose.
            RangoReporte.values().forEach { r ->
                TextButton(onClick = { rango.value = r }) {
                    RangoButtonLabel(r, rango)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Card(Modifier.fillMaxWidth()) {
            // The totals are shown as passed in; nothing here recomputes them from `filtradas`, so
            // the caller must keep them consistent with the list.
            ReporteCajaCardContent(
                filtradas = filtradas,
                totalDiff = totalDiff,
                rango = rango,
                totalFondo = totalFondo,
                totalConteo = totalConteo
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            "Por cajero",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
    }
}

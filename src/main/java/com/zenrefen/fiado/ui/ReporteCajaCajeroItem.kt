/*
 * Draws one cashier's row in the report list: the cashier's name, then a line with the number of
 * arqueos and their summed difference, coloured by its sign, followed by a divider.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenrefen.fiado.data.CajaConCajero

class ReporteCajaCajeroItem(
    private val arqueos: List<CajaConCajero>,
    private val cajero: String
) {
    @Composable
    fun LazyItemScope.invoke() {
        // A null `diferencia` counts as zero; for example 5.0, null and -2.0 sum to 3.0, which
        // takes the tertiary colour, and an empty list gives 0.0.
        val total = arqueos.sumOf { it.diferencia ?: 0.0 }
        // Only an exact zero total falls through to onSurface.
        val diffColor = when {
            total > 0 -> MaterialTheme.colorScheme.tertiary
            total < 0 -> MaterialTheme.colorScheme.error
            else -> MaterialTheme.colorScheme.onSurface
        }
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)) {
            Text(cajero, fontWeight = FontWeight.SemiBold)
            Text(
                "${arqueos.size} arqueos \u00b7 Diferencia: ${fmtMoney(total)}",
                color = diffColor,
                style = MaterialTheme.typography.bodySmall
            )
        }
        HorizontalDivider()
    }
}

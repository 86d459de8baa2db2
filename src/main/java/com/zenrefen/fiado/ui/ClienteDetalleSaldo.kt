/*
 * Shows the client's avatar, pending balance and credit-limit line in a centered column, and
 * switches the text colors when debe is true. The limit line also acts as a button that sets
 * showLimite, which the caller reads to open its limit editor.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenrefen.fiado.data.Cliente

/** Saldo pendiente y límite de crédito del cliente. */
@Composable
internal fun ClienteDetalleSaldo(
    debe: Boolean,
    cliente: State<Cliente?>,
    saldo: State<Double>,
    showLimite: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Falls back to "?" while the client is still null, so the avatar always gets a name to
        // draw.
        val nombre = cliente.value?.nombre ?: "?"
        InicialAvatar(nombre = nombre, size = 38)
        Spacer(Modifier.height(6.dp))
        Text(
            "Saldo pendiente",
            style = MaterialTheme.typography.labelMedium,
            color = if (debe) brand.onPill else brand.ink,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(2.dp))
        // saldo is shown as given; whether it counts as owed is decided by the caller through
        // debe, not here.
        Text(
            text = saldo.value.asMoney(),
            style = MaterialTheme.typography.headlineSmall,
            color = if (debe) brand.onPill else brand.money,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(4.dp))
        val limite = cliente.value?.limiteCredito
        // Taps are accepted only once the client is loaded; before that the limit text still shows
        // but tapping does nothing.
        val cargado = cliente.value != null
        Text(
            text = if (limite != null) {
                // The warning appears when the balance reaches the limit, not only when it goes
                // past it: with limite 5000 and saldo 5000, pasado is true.
                val pasado = saldo.value >= limite
                "Límite: ${limite.asMoney()}${if (pasado) "  ⚠ pasado" else ""}  ·  cambiar"
            } else "Sin límite  ·  poner uno",
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable(enabled = cargado) { showLimite.value = true }
                .padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = if (debe) brand.onPill.copy(alpha = 0.7f) else brand.muted,
            fontWeight = FontWeight.SemiBold
        )
    }
}

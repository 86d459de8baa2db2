/*
 * Shows either a centered "Sin movimientos" message or a scrolling list of movement rows. It reads
 * the list through the State, and each row's delete action goes to the view model's
 * deleteMovimiento.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenrefen.fiado.data.Movimiento

// Estado vacío del historial y lista de movimientos
@Composable
internal fun MovimientosScreenContent(pad: PaddingValues, movs: State<List<Movimiento>>, vm: FiadoViewModel) {
	// Reading movs.value here ties recomposition to the State, so the screen switches between
	// empty message and list whenever the list changes.
	if (movs.value.isEmpty()) {
		Box(
			modifier = Modifier.fillMaxSize().padding(pad),
			contentAlignment = Alignment.Center
		) {
			Text(
				text = "Sin movimientos",
				color = brand.muted,
				style = MaterialTheme.typography.bodyLarge
			)
		}
	} else {
		// The scaffold padding is applied before the extra 16dp horizontal padding, so rows never
		// sit under the bars.
		LazyColumn(
			modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
			contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
			verticalArrangement = Arrangement.spacedBy(10.dp)
		) {
			// Keys by id so rows keep their state across deletions; duplicate ids would make
			// LazyColumn throw.
			items(movs.value, key = { it.id }) { m ->
				MovimientoRow(m, { vm.deleteMovimiento(m) })
			}
		}
	}
}

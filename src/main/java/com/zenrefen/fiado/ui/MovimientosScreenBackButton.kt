/*
 * Renders the header's back icon button; a tap only calls the onBack lambda, so what going back
 * means is decided by the caller.
 */
package com.zenrefen.fiado.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Ícono de navegación hacia atrás del encabezado del historial
@Composable
internal fun MovimientosScreenBackButton(onBack: () -> Unit) {
	IconButton(
		onClick = onBack,
		content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver") }
	)
}

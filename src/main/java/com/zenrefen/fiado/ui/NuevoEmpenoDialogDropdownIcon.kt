/*
 * Shows the dropdown arrow beside the client field and opens the client menu by setting the shared
 * expanded flag.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Ícono de desplegable; al tocarlo abre el menú de clientes
@Composable
internal fun NuevoEmpenoDialogDropdownIcon(dropdownExpanded: MutableState<Boolean>) {
	// This icon only ever sets the flag to true, never false. Its null contentDescription leaves
	// it unannounced by screen readers.
	Icon(
		imageVector = Icons.Default.ArrowDownward,
		contentDescription = null,
		modifier = Modifier.clickable { dropdownExpanded.value = true }
	)
}

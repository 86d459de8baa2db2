/*
 * Renders the dialog's Save button, which packs the dialog state into the six arguments of
 * onConfirm.
 */
package com.zenrefen.fiado.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zenrefen.fiado.data.ClienteConSaldo

// Acción principal: confirma con el cliente, monto y fecha seleccionados; las notas en blanco se envían como null
@Composable
internal fun NuevoEmpenoDialogConfirm(onConfirm: (Long, Double, String?, Double?, String?, Long) -> Unit, parsedMonto: Double?, parsedValor: Double?, puede: Boolean, clienteSeleccionadoState: MutableState<ClienteConSaldo?>, prendaState: MutableState<String>, notaState: MutableState<String>, fechaLimiteState: MutableState<Long>) {
	// The !! on the selected client and the parsed amount rely on puede being true only when both
	// are non-null. For example, a prenda of "  " is sent as null, while parsedValor passes
	// through unchanged.
	Button(
		onClick = { onConfirm(clienteSeleccionadoState.value!!.id, parsedMonto!!, prendaState.value.ifBlank { null }, parsedValor, notaState.value.ifBlank { null }, fechaLimiteState.value) },
		enabled = puede,
		content = { Text("Guardar") }
	)
}

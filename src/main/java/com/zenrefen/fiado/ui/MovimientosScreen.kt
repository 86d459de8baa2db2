package com.zenrefen.fiado.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenrefen.fiado.data.Movimiento

// PLACEHOLDER: replaced by the movements screen.
@Composable
internal fun MovimientosScreen(model: FiadoViewModel, clienteId: Long, onBack: () -> Unit) = Text("Movimientos")

@Composable
internal fun MovimientoRow(m: Movimiento, onDelete: () -> Unit) = Text("")

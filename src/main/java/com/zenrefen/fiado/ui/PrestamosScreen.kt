package com.zenrefen.fiado.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by the loans screen.
@Composable
internal fun PrestamosScreen(model: FiadoViewModel, onBack: () -> Unit, onAbrirCliente: (Long) -> Unit) = Text("Préstamos")

package com.zenrefen.fiado.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by the expenses screen.
@Composable
internal fun GastosScreen(model: FiadoViewModel, onBack: () -> Unit) = Text("Gastos")

package com.zenrefen.fiado.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by the installments screen.
@Composable
internal fun CuotasScreen(model: FiadoViewModel, planId: Long, onBack: () -> Unit) = Text("Cuotas")

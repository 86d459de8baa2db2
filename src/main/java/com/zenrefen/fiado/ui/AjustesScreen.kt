package com.zenrefen.fiado.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by the settings screen.
@Composable
internal fun AjustesScreen(vm: FiadoViewModel, onBack: () -> Unit, onCajeros: () -> Unit) = Text("Ajustes")

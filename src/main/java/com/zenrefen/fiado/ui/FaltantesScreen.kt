package com.zenrefen.fiado.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenrefen.fiado.data.Faltante

// PLACEHOLDER: replaced by the shopping list screen.
@Composable
internal fun FaltantesScreen(model: FiadoViewModel, onBack: () -> Unit) = Text("Faltantes")

@Composable
internal fun FaltanteRow(faltante: Faltante, onToggle: () -> Unit, onDelete: () -> Unit) = Text("")

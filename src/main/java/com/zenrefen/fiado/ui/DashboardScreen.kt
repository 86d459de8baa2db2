package com.zenrefen.fiado.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by the balance screen.
@Composable
internal fun DashboardScreen(model: FiadoViewModel, onBack: () -> Unit) = Text("Balance")

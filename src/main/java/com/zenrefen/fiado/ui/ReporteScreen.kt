package com.zenrefen.fiado.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenrefen.fiado.data.ClienteConSaldo

// PLACEHOLDER: replaced by the debtors report screen.
@Composable
internal fun ReporteScreen(model: FiadoViewModel, onBack: () -> Unit) = Text("Reporte")

@Composable
internal fun ReporteScreenTotal(total: Double, deudores: List<ClienteConSaldo>) = Text("")

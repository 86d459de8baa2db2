package com.zenrefen.fiado.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by the clients screen.
@Composable
internal fun ClientesScreen(
    vm: FiadoViewModel,
    onAbrirCliente: (Long) -> Unit,
    onMenu: () -> Unit,
    onReporte: () -> Unit,
    onAjustes: () -> Unit,
    onBalance: () -> Unit,
    onFaltantes: () -> Unit,
) = Text("Clientes")

@Composable
internal fun HomeCatBar(label: String, valor: Double, max: Double) = Text(label)

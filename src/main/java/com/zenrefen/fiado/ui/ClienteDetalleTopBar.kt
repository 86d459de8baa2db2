/*
 * Builds the client detail top bar from its title, back button and actions slots, passing the
 * shared client state and the three caller-owned flags straight through to the actions.
 */
package com.zenrefen.fiado.ui

import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.zenrefen.fiado.data.Cliente

/** Top bar (back, title, overflow menu). */
@Composable
internal fun ClienteDetalleTopBar(
    cliente: State<Cliente?>,
    onBack: () -> Unit,
    menuOpen: MutableState<Boolean>,
    showEdit: MutableState<Boolean>,
    showDelete: MutableState<Boolean>
) {
    // A transparent container lets whatever sits behind the bar show through instead of the
    // default bar color.
    val topColors = TopAppBarDefaults.topAppBarColors(
        containerColor = Color.Transparent
    )
    TopAppBar(
        title = { ClienteDetalleTitle(cliente) },
        navigationIcon = { ClienteDetalleNavigation(onBack) },
        actions = {
            ClienteDetalleTopBarActions(cliente, menuOpen, showEdit, showDelete)
        },
        colors = topColors
    )
}

/*
 * Puts the overflow button and its dropdown into the top bar's action row, but only while the
 * client is non-null. The caller owns all three flags; this composable only opens and closes the
 * menu and hands the flags on to the menu items.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenrefen.fiado.data.Cliente

/** Overflow menu "⋮" of the client detail top bar, shown only once the client is loaded. */
@Composable
internal fun RowScope.ClienteDetalleTopBarActions(
    cliente: State<Cliente?>,
    menuOpen: MutableState<Boolean>,
    showEdit: MutableState<Boolean>,
    showDelete: MutableState<Boolean>
) {
    if (cliente.value != null) {
        IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Default.MoreVert, "Más") }
        // Whether the menu shows depends only on menuOpen, so a dismiss from tapping outside must
        // reset it here.
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = false }
        ) {
            ClienteDetalleMenuItems(menuOpen, showEdit, showDelete)
        }
    }
}

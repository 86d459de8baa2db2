/*
 * Supplies a RowScope actions lambda that shows a delete icon only while hayComprados is true.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FaltantesActions(
    private val hayComprados: Boolean,
    private val showBorrarComprados: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Clicking deletes nothing itself. It only sets the shared flag to true, and the code that
        // owns showBorrarComprados decides what follows.
        if (hayComprados) {
            IconButton(
                onClick = { showBorrarComprados.value = true },
                content = { Icon(Icons.Filled.Delete, contentDescription = null) },
            )
        }
    }
}

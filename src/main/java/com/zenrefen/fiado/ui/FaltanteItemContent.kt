/*
 * Draws the lazy-list row at a given index, sending its toggle and delete actions to the view
 * model.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zenrefen.fiado.data.Faltante

internal class FaltanteItemContent(
    private val items: List<Faltante>,
    private val vm: FiadoViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The callbacks capture f itself rather than the index, so each one stays tied to this
        // item.
        val f = items[index]
        FaltanteRow(
            faltante = f,
            onToggle = { vm.toggleFaltante(f) },
            onDelete = { vm.deleteFaltante(f) },
        )
    }
}

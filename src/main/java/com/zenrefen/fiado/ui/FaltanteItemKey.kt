/*
 * Turns a per-Faltante key function into the index-based form that LazyColumn items expects.
 */
package com.zenrefen.fiado.ui

import com.zenrefen.fiado.data.Faltante

internal class FaltanteItemKey(
    private val key: (Faltante) -> Any,
    private val items: List<Faltante>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}

/*
 * Looks up the Faltante at an index and returns its content type, which may be null.
 */
package com.zenrefen.fiado.ui

import com.zenrefen.fiado.data.Faltante

internal class FaltanteItemContentType(
    private val contentType: (Faltante) -> Any?,
    private val items: List<Faltante>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}

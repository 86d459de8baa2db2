/*
 * Returns null for any input, so every item gets the same content type.
 */
package com.zenrefen.fiado.ui

internal object FaltanteDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? =
        null
}

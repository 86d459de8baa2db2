/*
 * Account kinds, each with its own display label.
 */
package com.zenrefen.fiado.data

/** Tipo de cuenta del cliente. */
enum class Categoria(val etiqueta: String) {
    FIADO("Fía"),
    PRESTAMO("Préstamo"),
    EMPENO("Empeño")
}

/*
 * Closed set of two movement kinds, so an exhaustive when must handle both.
 */
package com.zenrefen.fiado.data

enum class TipoMovimiento { FIADO, ABONO }

/*
 * Pairs one client and category with a single balance amount.
 */
package com.zenrefen.fiado.data

data class SaldoCategoria(
    val clienteId: Long,
    val categoria: Categoria,
    val saldo: Double
)

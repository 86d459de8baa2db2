/*
 * Customer summary with computed debt.
 */
package com.zenrefen.fiado.data

/** Cliente con su saldo calculado (lo que debe). */
data class ClienteConSaldo(
    val id: Long,
    val nombre: String,
    val telefono: String?,
    val limiteCredito: Double?,
    val saldo: Double
) {
    /**
     * Limit 500 with saldo 500 gives true; a null limit always gives false.
     */
    val sobreLimite: Boolean get() = limiteCredito != null && saldo >= limiteCredito
}

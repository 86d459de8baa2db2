/*
 * Carries a customer's positive balance and the time of their last movement.
 */
package com.zenrefen.fiado.data

data class DeudorViejo(
    val nombre: String,
    val saldo: Double,
    val ultimaFecha: Long
)

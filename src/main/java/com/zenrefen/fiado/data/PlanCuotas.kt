/*
 * Immutable record of one client's installment plan, with every amount and count stored exactly as
 * the caller gives it.
 */
package com.zenrefen.fiado.data

/**
 * fechaCreacion defaults to the epoch milliseconds at construction, and copy() keeps the original
 * value.
 */
data class PlanCuotas(
    val id: Long = 0,
    val clienteId: Long,
    val principal: Double,          // monto original
    val tasa: Double,               // interés aplicado
    val totalConInteres: Double,
    val numCuotas: Int,
    val frecuencia: String,
    val montoCuota: Double,
    val fechaCreacion: Long = System.currentTimeMillis()
)

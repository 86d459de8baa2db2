/*
 * Immutable record of one client's installment plan, with every amount and count stored exactly as
 * the caller gives it.
 */
package com.zenrefen.fiado.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * fechaCreacion defaults to the epoch milliseconds at construction, and copy() keeps the original
 * value.
 */
@Entity(tableName = "planes_cuotas")
data class PlanCuotas(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val clienteId: Long,
    val principal: Double,          // monto original
    val tasa: Double,               // interés aplicado
    val totalConInteres: Double,
    val numCuotas: Int,
    val frecuencia: String,
    val montoCuota: Double,
    val fechaCreacion: Long = System.currentTimeMillis(),
    val cajaId: String? = null,
    val medioPago: String = "EFECTIVO"
)

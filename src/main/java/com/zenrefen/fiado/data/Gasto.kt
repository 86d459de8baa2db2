package com.zenrefen.fiado.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Gasto, etiquetado con una [categoria] (por defecto "OTRO").
 */
@Entity(tableName = "gastos", indices = [Index("fecha")])
data class Gasto(
    @PrimaryKey val id: String,
    val monto: Double,
    val categoria: String = "OTRO",
    val nota: String? = null,
    val fecha: Long = System.currentTimeMillis(),
    /** Caja abierta cuando se registró el gasto; null fuera de turno. */
    val cajaId: String? = null,
)

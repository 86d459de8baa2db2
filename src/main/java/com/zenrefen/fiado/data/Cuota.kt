package com.zenrefen.fiado.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Cuota programada de un préstamo [Categoria.PRESTAMO]. */
@Entity(
    tableName = "cuotas",
    indices = [Index("planId")],
    foreignKeys = [ForeignKey(
        entity = PlanCuotas::class, parentColumns = ["id"], childColumns = ["planId"],
        onDelete = ForeignKey.CASCADE
    )]
)
data class Cuota(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val planId: Long,
    val numero: Int,
    val monto: Double,
    val fechaVencimiento: Long,
    /** Null = pendiente. Con valor = pagada en ese momento. */
    val fechaPago: Long? = null,
    val mora: Double = 0.0,
    val pagada: Boolean = fechaPago != null
)

/*
 * Describes one row of the movimientos table: an amount of a given tipo booked against a client,
 * indexed by clienteId and fecha for lookups by client and by date.
 */
package com.zenrefen.fiado.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Movimiento de un cliente, con su categoría y los datos opcionales de
 * prenda/valorPrenda/fechaLimite.
 */
@Entity(
    tableName = "movimientos",
    indices = [Index("clienteId"), Index("fecha")]
)
/**
 * An id of 0 tells Room to assign a new key on insert. fecha defaults to the creation time, and
 * the prenda fields stay null unless set.
 */
data class Movimiento(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val clienteId: Long,
    val tipo: TipoMovimiento,
    val categoria: Categoria = Categoria.FIADO,
    val monto: Double,
    val nota: String? = null,
    val fecha: Long = System.currentTimeMillis(),
    val prenda: String? = null,
    val valorPrenda: Double? = null,
    val fechaLimite: Long? = null,
    /** Caja abierta cuando se cobró un abono; null fuera de turno. */
    val cajaId: String? = null,
    val medioPago: String = "EFECTIVO",
    val conGarantia: Boolean = false,
    val garantiaLiberada: Boolean = false,
)

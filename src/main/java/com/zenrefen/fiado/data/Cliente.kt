/*
 * Customer row; leaving id at 0 lets Room assign one on insert, and optional fields default to
 * null.
 */
package com.zenrefen.fiado.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * New customers default to FIADO with no credit cap.
 */
@Entity(tableName = "clientes")
data class Cliente(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val nombre: String,
    val telefono: String? = null,
    /** Tope de saldo que este cliente puede tener en fiado. Null = sin límite. */
    val limiteCredito: Double? = null,
    val categoria: Categoria = Categoria.FIADO,
    /** Empeño: descripción de la prenda. */
    val prenda: String? = null,
    /** Empeño: valor estimado de la prenda. */
    val valorPrenda: Double? = null,
    /** Empeño: fecha límite. */
    val fechaLimite: Long? = null,
    val activo: Boolean = true,
    val esEmpresa: Boolean = false
)

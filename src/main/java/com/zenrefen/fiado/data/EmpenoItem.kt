package com.zenrefen.fiado.data

/** Préstamo con prenda en garantía aún abierto. */
data class EmpenoItem(
    val movimientoId: Long,
    val clienteId: Long,
    val nombre: String,
    val prenda: String?,
    val valorPrenda: Double?,
    val fechaLimite: Long?,
    val monto: Double,
    val fecha: Long
)

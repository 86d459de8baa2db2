/*
 * Immutable record of a session whose closing time, count, expected amount, difference and note
 * default to null.
 */
package com.zenrefen.fiado.data

data class Caja(
    val id: String,
    val cajeroId: String,
    val fondoInicial: Double,
    val fechaApertura: Long,
    val fechaCierre: Long? = null,
    val conteoFinal: Double? = null,
    val esperado: Double? = null,
    val diferencia: Double? = null,
    val nota: String? = null
)

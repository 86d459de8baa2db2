/*
 * Caja's fields plus cajeroNombre; the closing fields stay nullable but have no defaults, so
 * callers must pass them.
 */
package com.zenrefen.fiado.data

data class CajaConCajero(
    val id: String,
    val cajeroId: String,
    val cajeroNombre: String,
    val fondoInicial: Double,
    val fechaApertura: Long,
    val fechaCierre: Long?,
    val conteoFinal: Double?,
    val esperado: Double?,
    val diferencia: Double?,
    val nota: String?
)

/*
 * A box row with its cashier, loaded by Room through the relation on cajeroId; cajeroNombre and
 * the closing fields are read from it, and the closing fields stay nullable.
 */
package com.zenrefen.fiado.data

import androidx.room.Relation

data class CajaConCajero(
    val id: String,
    val cajeroId: String,
    val fondoInicial: Double,
    val fechaApertura: Long,
    val fechaCierre: Long?,
    val conteoFinal: Double?,
    val esperado: Double?,
    val diferencia: Double?,
    val nota: String?,
    @Relation(parentColumn = "cajeroId", entityColumn = "id")
    val cajero: Cajero
) {
    val cajeroNombre: String get() = cajero.nombre
}

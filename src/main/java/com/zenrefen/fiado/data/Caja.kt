/*
 * Immutable record of a session whose closing time, count, expected amount, difference and note
 * default to null.
 */
package com.zenrefen.fiado.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "cajas", indices = [Index("cajeroId"), Index("fechaCierre")])
data class Caja(
    @PrimaryKey val id: String,
    val cajeroId: String,
    val fondoInicial: Double,
    val fechaApertura: Long,
    val fechaCierre: Long? = null,
    val conteoFinal: Double? = null,
    val esperado: Double? = null,
    val diferencia: Double? = null,
    val nota: String? = null,
    /** ABIERTA mientras no tiene cierre; CERRADA una vez cerrada. */
    val estado: String = if (fechaCierre == null) "ABIERTA" else "CERRADA"
)

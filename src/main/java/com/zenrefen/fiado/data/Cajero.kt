package com.zenrefen.fiado.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Cuenta de cajero con PIN opcional. */
@Entity(tableName = "cajeros")
data class Cajero(
    @PrimaryKey val id: String,
    val nombre: String,
    val pin: String? = null,
    val activo: Boolean = true,
    val creado: Long = System.currentTimeMillis(),
    val sortOrder: Int = 0
)

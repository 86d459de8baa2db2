package com.zenrefen.fiado.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Compra registrada con monto y nota opcional. */
@Entity(tableName = "compras", indices = [Index("fecha")])
data class Compra(
    @PrimaryKey val id: String,
    val monto: Double,
    val nota: String? = null,
    val fecha: Long = System.currentTimeMillis()
)

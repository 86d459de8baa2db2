package com.zenrefen.fiado.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// ── Tabla de faltantes / lista de mandado ──
@Entity(tableName = "faltantes")
data class Faltante(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val nombre: String,
    val comprado: Boolean = false,
    val fecha: Long = System.currentTimeMillis()
)

package com.zenrefen.fiado.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Configuración clave/valor de la app. */
@Entity(tableName = "config")
data class ConfigEntry(
    @PrimaryKey val clave: String,
    val valor: String
)

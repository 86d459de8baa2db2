package com.zenrefen.fiado

/** Datos de una versión: código, nombre, versión mínima, URL del APK y notas. */
data class VersionInfo(
    val versionCode: Int,
    val versionName: String,
    val minVersionCode: Int,
    val apkUrl: String,
    val notas: String
)

package com.zenrefen.fiado

/** Tema de la app: el del sistema, claro u oscuro. */
enum class TemaModo { SISTEMA, CLARO, OSCURO }

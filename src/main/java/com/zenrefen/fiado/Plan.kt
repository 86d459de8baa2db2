package com.zenrefen.fiado

/** Plan de la cuenta; [respaldo] dice si incluye el respaldo en la nube. */
enum class Plan(val respaldo: Boolean) {
    GRATIS(false),
    PREMIUM(true)
}

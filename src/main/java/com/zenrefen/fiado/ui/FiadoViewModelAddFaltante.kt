/*
 * Inserts a trimmed missing-item name and ignores blank names, with no remote or backup call.
 */
package com.zenrefen.fiado.ui

import com.zenrefen.fiado.data.Faltante

suspend fun FiadoViewModel.addFaltante(nombre: String) {
    val n = nombre.trim()
    if (n.isNotEmpty()) dao.insertFaltante(Faltante(nombre = n))
}

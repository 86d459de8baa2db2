/*
 * Creates a cashier with a random UUID id and a blank PIN stored as null, saves it locally, then
 * calls pushCajeroRemoto and respaldoAuto.
 */
package com.zenrefen.fiado.ui

import com.zenrefen.fiado.data.Cajero
import java.util.UUID

suspend fun FiadoViewModel.addCajero(nombre: String, pin: String?) {
    val n = nombre.trim()
    if (n.isEmpty()) return
    val cajero = Cajero(UUID.randomUUID().toString(), n, pin?.takeIf { it.isNotBlank() })
    dao.upsertCajero(cajero)
    pushCajeroRemoto(cajero)
    respaldoAuto()
}

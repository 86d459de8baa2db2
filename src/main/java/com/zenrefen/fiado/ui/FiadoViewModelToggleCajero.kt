/*
 * Flips a cashier's active flag, saves it locally, pushes it to the server at once and triggers a
 * backup.
 */
package com.zenrefen.fiado.ui

import com.zenrefen.fiado.data.Cajero

/** Activa/desactiva un cajero. */
internal suspend fun FiadoViewModel.toggleCajero(c: Cajero) {
    val atualizado = c.copy(activo = !c.activo)
    dao.upsertCajero(atualizado)
    pushCajeroRemoto(atualizado, ahora=true)
    respaldoAuto()
}

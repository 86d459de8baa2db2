/*
 * Saves a client movement, then calls respaldoAuto; pawn details are kept only for a CARGO in
 * category EMPENO.
 */
package com.zenrefen.fiado.ui

import com.zenrefen.fiado.data.Categoria
import com.zenrefen.fiado.data.Movimiento
import com.zenrefen.fiado.data.TipoMovimiento

suspend fun FiadoViewModel.addMovimiento(
    tipo: TipoMovimiento,
    categoria: Categoria,
    clienteId: Long,
    monto: Double,
    nota: String?,
    prenda: String?,
    valorPrenda: Double?,
    fechaLimite: Long?
) {
    // For any other tipo and categoria pair, prenda, valorPrenda and fechaLimite are stored as
    // null whatever the caller passes, and a blank prenda is null too.
    val esEmpeno = tipo == TipoMovimiento.CARGO && categoria == Categoria.EMPENO
    dao.insertMovimiento(
        Movimiento(
            clienteId = clienteId,
            tipo = tipo,
            categoria = categoria,
            monto = monto,
            nota = nota?.trim()?.takeIf { it.isNotBlank() },
            prenda = prenda?.trim()?.takeIf { esEmpeno && it.isNotBlank() },
            valorPrenda = if (esEmpeno) valorPrenda else null,
            fechaLimite = if (esEmpeno) fechaLimite else null
        )
    )
    respaldoAuto()
}

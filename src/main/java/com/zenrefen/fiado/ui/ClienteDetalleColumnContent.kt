/*
 * Builds a client's detail screen as one top-aligned column: a balance summary, charge and pay
 * buttons, then optional sections for category balances, installment plans and pawns, and finally
 * a movements card. Everything comes from the caller as plain lists, State holders and
 * MutableState flags. The buttons and cards only set those flags to true or call the callbacks
 * with an id, so whatever opens afterwards is driven by the caller. Sections whose list is empty
 * are left out entirely.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenrefen.fiado.data.Categoria
import com.zenrefen.fiado.data.Cliente
import com.zenrefen.fiado.data.EmpenoItem
import com.zenrefen.fiado.data.Movimiento
import com.zenrefen.fiado.data.PlanCuotas
import com.zenrefen.fiado.data.SaldoCategoria

/** Contenido en columna del detalle de un cliente. */
@Composable
internal fun ClienteDetalleColumnContent(
    pad: PaddingValues,
    misSaldos: List<SaldoCategoria>,
    misEmpenos: List<EmpenoItem>,
    onVerMovimientos: () -> Unit,
    saldo: State<Double>,
    cliente: State<Cliente?>,
    showLimite: MutableState<Boolean>,
    catsConSaldo: List<Categoria>,
    saldoPrestamo: Double,
    showCargo: MutableState<Boolean>,
    showAbono: MutableState<Boolean>,
    showAvisoPrestamo: MutableState<Boolean>,
    showAmortizacion: MutableState<Boolean>,
    planes: State<List<PlanCuotas>>,
    onVerCuotas: (Long) -> Unit,
    planAEliminar: MutableState<Long>,
    model: FiadoViewModel,
    movs: State<List<Movimiento>>
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(pad),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only a strictly positive balance counts as debt, so 0.0 or a negative balance picks the
        // card color instead of the pill color for the summary.
        val isDeuda = saldo.value > 0.0

        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(24.dp),
            color = if (isDeuda) brand.pill else brand.card
        ) {
            // The summary receives the State holders themselves rather than their values, plus the
            // showLimite flag it may set.
            ClienteDetalleSaldo(
                debe = isDeuda,
                cliente = cliente,
                saldo = saldo,
                showLimite = showLimite
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Charging has no precondition: a tap always sets showCargo.
            CircleAction(
                Icons.Filled.ArrowUpward,
                "Cargar",
                { showCargo.value = true }
            )
            CircleAction(
                Icons.Filled.ArrowDownward,
                "Abonar",
                {
                    // The first matching branch wins: any category with a balance opens the
                    // payment flag, otherwise a positive loan balance shows the loan notice, and
                    // otherwise the tap does nothing. For example, with catsConSaldo empty and
                    // saldoPrestamo 150.0, only showAvisoPrestamo becomes true.
                    when {
                        catsConSaldo.isNotEmpty() -> showAbono.value = true
                        saldoPrestamo > 0.0 -> showAvisoPrestamo.value = true
                    }
                },
                pill = brand.card,
                onPill = brand.money
            )
        }

        // With no category balances the card is skipped, so the amortization flag cannot be
        // reached from here.
        if (misSaldos.isNotEmpty()) {
            GlassCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                shape = RoundedCornerShape(20.dp)
            ) {
                ClienteDetalleSaldosCategoria(misSaldos, showAmortizacion)
            }
        }

        // Reading planes.value here makes the column recompose whenever the plan list changes.
        if (planes.value.isNotEmpty()) {
            Text(
                "Planes de cuotas",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
                color = brand.ink,
                modifier = Modifier.padding(start = 20.dp, top = 8.dp, bottom = 4.dp)
            )
            // frecuencia is stored as a string. valueOf throws for a name that is not an enum
            // constant, and runCatching turns that into MENSUAL, so an unknown value shows as
            // monthly instead of failing the layout.
            planes.value.forEach { plan ->
                val frec = runCatching { FrecuenciaCuota.valueOf(plan.frecuencia) }
                    .getOrDefault(FrecuenciaCuota.MENSUAL)
                // Tapping a plan card passes that plan's id to onVerCuotas, and planAEliminar is
                // the caller's own MutableState, so any write made by the card reaches the caller.
                GlassCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .clickable { onVerCuotas(plan.id) },
                    shape = RoundedCornerShape(20.dp)
                ) {
                    ClienteDetalleCuota(plan, frec, planAEliminar)
                }
            }
        }

        if (misEmpenos.isNotEmpty()) {
            Text(
                "Empeños",
                fontWeight = FontWeight.Bold,
                color = brand.ink,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(start = 20.dp, top = 8.dp, bottom = 4.dp)
            )
            // Removing a pawn calls the model with the id of the movement that belongs to this
            // EmpenoItem.
            misEmpenos.forEach { e ->
                PrendaCard(
                    prenda = e.prenda,
                    valorPrenda = e.valorPrenda,
                    fechaLimite = e.fechaLimite,
                    montoAdelantado = e.monto,
                    onEliminar = { model.deleteMovimientoById(e.movimientoId) }
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        /* Tarjeta "Movimientos" */
        GlassCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clickable { onVerMovimientos() },
            shape = RoundedCornerShape(20.dp)
        ) {
            // movs is handed over as a State and never read in this function, so movement changes
            // do not make this column recompose on its own account.
            ClienteDetalleMovimientos(movs)
        }

        Spacer(Modifier.height(16.dp))
    }
}

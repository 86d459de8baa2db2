package com.zenrefen.fiado.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenrefen.fiado.data.Cliente
import com.zenrefen.fiado.data.Movimiento
import com.zenrefen.fiado.data.PlanCuotas
import com.zenrefen.fiado.data.SaldoCategoria

// PLACEHOLDER: replaced by the client detail screen.
@Composable
internal fun ClienteDetalleScreen(
    model: FiadoViewModel,
    id: Long,
    onBack: () -> Unit,
    onVerCuotas: (Long) -> Unit,
    onVerMovimientos: () -> Unit,
) = Text("Cliente $id")

@Composable
internal fun ClienteDetalleSaldosCategoria(misSaldos: List<SaldoCategoria>, showAmortizacion: MutableState<Boolean>) = Text("")

@Composable
internal fun ClienteDetalleCuota(plan: PlanCuotas, frec: FrecuenciaCuota, planAEliminar: MutableState<Long>) = Text("")

@Composable
internal fun PrendaCard(prenda: String?, valorPrenda: Double?, fechaLimite: Long?, montoAdelantado: Double, onEliminar: () -> Unit) = Text("")

@Composable
internal fun ClienteDetalleMovimientos(movs: State<List<Movimiento>>) = Text("")

@Composable
internal fun ClienteDetalleTitle(cliente: State<Cliente?>) = Text("")

@Composable
internal fun ClienteDetalleNavigation(onBack: () -> Unit) = Text("")

@Composable
internal fun ColumnScope.ClienteDetalleMenuItems(
    menuOpen: MutableState<Boolean>,
    showEdit: MutableState<Boolean>,
    showDelete: MutableState<Boolean>,
) = Text("")

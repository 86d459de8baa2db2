/*
 * Creates an installment plan with flat interest and saves it. It then saves the plan's
 * installments under the returned plan id, so the plan must be saved first.
 */
package com.zenrefen.fiado.ui

import com.zenrefen.fiado.data.Cuota
import com.zenrefen.fiado.data.PlanCuotas

internal suspend fun FiadoViewModel.crearPlanCuotas(
    principal: Double, tasa: Double, numCuotas: Int, clienteId: Long, frecuencia: FrecuenciaCuota
) {
    // Flat interest: principal 1000 at tasa 10 gives 1100, split evenly, so 4 installments are 275
    // each.
    val montoTotal = principal + tasa / 100.0 * principal
    val montoCuota = montoTotal / numCuotas
    val planId = dao.insertPlanCuotas(
        PlanCuotas(
            clienteId = clienteId, principal = principal, tasaPct = tasa,
            totalAPagar = montoTotal, numCuotas = numCuotas,
            frecuencia = frecuencia.name, montoCuota = montoCuota
        )
    )
    val msPorCuota = frecuencia.diasAprox * 24L * 60 * 60 * 1000
    val base = System.currentTimeMillis()
    // Installment n falls due n periods after now, so a MENSUAL plan's first installment is 30
    // days out.
    val cuotas = (1..numCuotas).map {
        Cuota(
            planId = planId, numero = it, monto = montoCuota,
            vence = base + it * msPorCuota
        )
    }
    dao.insertCuotas(cuotas)
}

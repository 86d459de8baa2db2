/*
 * Shows one client's detail screen, reading the client id from the back stack entry and turning
 * the screen's callbacks into back, plan and movements navigation.
 */
package com.zenrefen.fiado.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ClienteDetalleDestination(
    private val model: FiadoViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // El id del cliente llega como argumento de la ruta
        val id = entry.arguments!!.getLong("id")
        // In order, the callbacks pop the stack, open cuotas/ with the chosen plan id, and open
        // movimientos/ with this same client id.
        ClienteDetalleScreen(model, id, { nav.popBackStack() }, { planId: Long -> nav.navigate("cuotas/$planId") }) { nav.navigate("movimientos/$id") }
    }
}

/*
 * Shows the movements screen for the client whose id comes from the clienteId route argument; back
 * returns to the previous entry.
 */
package com.zenrefen.fiado.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MovimientosDestination(
    private val model: FiadoViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The client detail screen reaches this destination by navigating to movimientos/ followed
        // by the client id.
        MovimientosScreen(model, entry.arguments!!.getLong("clienteId")) { nav.popBackStack() }
    }
}

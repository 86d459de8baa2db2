/*
 * Shows the installments screen for the plan whose id comes from the planId route argument; back
 * pops the stack.
 */
package com.zenrefen.fiado.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class CuotasDestination(
    private val model: FiadoViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The client detail screen reaches this destination by navigating to cuotas/ followed by
        // the plan id.
        CuotasScreen(model, entry.arguments!!.getLong("planId")) { nav.popBackStack() }
    }
}

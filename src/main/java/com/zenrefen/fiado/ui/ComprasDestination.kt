/*
 * Adapts ComprasScreen to a navigation destination: back pops the current entry, while the reports
 * option pushes "reporte_compras" on top, so backing out of that route returns here.
 */
package com.zenrefen.fiado.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ComprasDestination(
    private val vm: FiadoViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        ComprasScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
            onReporte = { nav.navigate("reporte_compras") },
        )
    }
}

/*
 * Adapts CajaScreen to a navigation destination; back pops the current entry and the report
 * action pushes "reporte_caja" on top.
 */
package com.zenrefen.fiado.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class CajaDestination(
    private val vm: FiadoViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        CajaScreen(vm = vm, onBack = { nav.popBackStack() }, onReporte = { nav.navigate("reporte_caja") })
    }
}

/*
 * Adapts ReporteComprasScreen to a navigation destination sharing the view model; back pops this
 * entry off nav, returning to the previous one, and invoke's arguments go unused.
 */
package com.zenrefen.fiado.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ReporteComprasDestination(
    private val vm: FiadoViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
            ReporteComprasScreen(vm = vm, onBack = { nav.popBackStack() })
    }
}

/*
 * Adapts ReporteCajaScreen to a navigation destination sharing the view model; back pops this
 * entry off nav.
 */
package com.zenrefen.fiado.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ReporteCajaDestination(
    private val vm: FiadoViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
            ReporteCajaScreen(vm = vm, onBack = { nav.popBackStack() })
    }
}

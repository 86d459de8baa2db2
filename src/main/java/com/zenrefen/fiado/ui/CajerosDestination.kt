/*
 * Adapts CajerosScreen to a navigation destination sharing the view model; back pops the current
 * entry off nav, and invoke's arguments go unused.
 */
package com.zenrefen.fiado.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class CajerosDestination(
    private val vm: FiadoViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
            CajerosScreen(vm = vm, onBack = { nav.popBackStack() })
    }
}

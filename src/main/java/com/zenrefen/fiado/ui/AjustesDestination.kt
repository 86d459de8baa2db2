/*
 * Adapts AjustesScreen to a navigation destination; back pops the current entry and the
 * cashiers link pushes "cajeros" on top.
 */
package com.zenrefen.fiado.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class AjustesDestination(
    private val vm: FiadoViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        AjustesScreen(vm = vm, onBack = { nav.popBackStack() }, onCajeros = { nav.navigate("cajeros") })
    }
}

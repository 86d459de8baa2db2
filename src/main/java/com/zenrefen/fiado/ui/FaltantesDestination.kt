/*
 * Shows the shortages screen as a navigation destination, sharing the view model and giving it a
 * back action that pops the navigation stack.
 */
package com.zenrefen.fiado.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class FaltantesDestination(
    private val model: FiadoViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        FaltantesScreen(model) { nav.popBackStack() }
    }
}

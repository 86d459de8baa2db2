/*
 * Shows the expenses screen as a navigation destination, sharing the view model and giving it a
 * back action that pops the navigation stack.
 */
package com.zenrefen.fiado.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class GastosDestination(
    private val model: FiadoViewModel,
    private val nav: NavHostController,
) {
    /**
     * invoke takes the animation scope and back stack entry, so an instance can be called like a
     * route's content lambda.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        GastosScreen(model) { nav.popBackStack() }
    }
}

/*
 * Shows the pawns screen, whose back action pops the stack and whose client callback opens that
 * client's detail.
 */
package com.zenrefen.fiado.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class EmpenosDestination(
    private val model: FiadoViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The client route is cliente/ followed by the id, which the client detail destination
        // reads back as its id argument.
        EmpenosScreen(model, { nav.popBackStack() }) { clienteId: Long -> nav.navigate("cliente/$clienteId") }
    }
}

/*
 * Adapts ClientesScreen to a navigation destination, turning each of its callbacks into a route
 * navigation on nav. The invoke operator matches the content lambda of Navigation Compose's
 * composable(), so an instance can be passed directly; its animation scope and back-stack entry go
 * unused.
 */
package com.zenrefen.fiado.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClientesDestination(
    private val vm: FiadoViewModel,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        ClientesScreen(
            vm = vm,
            onAbrirCliente = { idCliente -> nav.navigate("cliente/$idCliente") },
            onMenu = { scope.launch { drawerState.open() } },
            onReporte = { nav.navigate("reporte") },
            onAjustes = { nav.navigate("ajustes") },
            onBalance = { nav.navigate("dashboard") },
            onFaltantes = { nav.navigate("faltantes") },
        )
    }
}

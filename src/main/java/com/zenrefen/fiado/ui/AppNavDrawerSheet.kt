/*
 * Renders the contents of a modal navigation drawer: a fixed store title followed by one item per
 * entry in drawerItems, with the entry whose route equals rutaActual shown as selected. Tapping an
 * item closes the drawer through the given scope and drawerState and, unless it is already
 * current, navigates to its route while keeping "clientes" as the base of the back stack.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Hoja del drawer modal con ítems de navegación. */
@Composable
internal fun ColumnScope.AppNavDrawerSheet(
    drawerItems: List<AppNavDrawerItem>,
    rutaActual: String?,
    scope: CoroutineScope,
    drawerState: DrawerState,
    nav: NavHostController,
) {
    Spacer(Modifier.height(24.dp))
    Text(
        "Tienda Ejemplo",
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(8.dp))
    // An item counts as selected only when its route string equals rutaActual exactly, so a
    // null rutaActual selects nothing.
    drawerItems.forEach { item ->
        val selected = rutaActual == item.route
        NavigationDrawerItem(
            label = { AppNavDrawerLabel(item) },
            selected = selected,
            onClick = {
                scope.launch { drawerState.close() }
                if (!selected) {
                    // The close is launched without being awaited, so navigation begins while
                    // the drawer animates shut; tapping the current item only closes the
                    // drawer.
                    nav.navigate(item.route) {
                        // Popping up to "clientes" without removing it stops drawer
                        // destinations from piling up: going A then B leaves clientes, B.
                        // saveState keeps popped entries' state so restoreState can bring it
                        // back when that item is picked again; "clientes" itself is the base
                        // and always shows the list.
                        popUpTo("clientes") { saveState = item.route != "clientes" }
                        launchSingleTop = true
                        restoreState = item.route != "clientes"
                    }
                }
            },
            icon = { AppNavDrawerIcon(item) },
            modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
        )
    }
}

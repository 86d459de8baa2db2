/*
 * The app's start: builds the view model, applies the theme chosen in Ajustes (palette and Material
 * colours), and shows the navigation drawer around the nav host with every route. At start it asks
 * the server for the published version and shows a newer one's notes with a link to its APK.
 */
package com.zenrefen.fiado

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.zenrefen.fiado.ui.AjustesDestination
import com.zenrefen.fiado.ui.AppNavDrawerItem
import com.zenrefen.fiado.ui.AppNavDrawerSheet
import com.zenrefen.fiado.ui.CajaDestination
import com.zenrefen.fiado.ui.CajerosDestination
import com.zenrefen.fiado.ui.ClienteDetalleDestination
import com.zenrefen.fiado.ui.ClientesDestination
import com.zenrefen.fiado.ui.ComprasDestination
import com.zenrefen.fiado.ui.CuotasDestination
import com.zenrefen.fiado.ui.DarkBrand
import com.zenrefen.fiado.ui.DashboardDestination
import com.zenrefen.fiado.ui.EmpenosDestination
import com.zenrefen.fiado.ui.FaltantesDestination
import com.zenrefen.fiado.ui.FiadoViewModel
import com.zenrefen.fiado.ui.GastosDestination
import com.zenrefen.fiado.ui.LightBrand
import com.zenrefen.fiado.ui.LocalBrand
import com.zenrefen.fiado.ui.MovimientosDestination
import com.zenrefen.fiado.ui.PrestamosDestination
import com.zenrefen.fiado.ui.ReporteCajaDestination
import com.zenrefen.fiado.ui.ReporteComprasDestination
import com.zenrefen.fiado.ui.ReporteDestination

class MainActivity : ComponentActivity() {
    /**
     * The `by viewModels()` delegate ties this view model to the activity's ViewModelStore, so it
     * outlives configuration changes such as rotation. The same instance is handed to FiadoApp and
     * from there to every destination, so all screens read and write one shared state.
     */
    private val vm: FiadoViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Everything the user sees is composed from here. The activity itself does no work beyond
        // passing the view model in.
        setContent { FiadoApp(vm) }
    }
}

/** Entradas principales del drawer. */
private val drawerItems = listOf(
    AppNavDrawerItem("clientes", "Clientes", Icons.Filled.Person),
    AppNavDrawerItem("prestamos", "Préstamos", Icons.Filled.AccountBalance),
    AppNavDrawerItem("empenos", "Empeños", Icons.Filled.Lock),
    AppNavDrawerItem("faltantes", "Faltantes", Icons.Filled.ShoppingCart),
    AppNavDrawerItem("compras", "Compras", Icons.Filled.ShoppingBag),
    AppNavDrawerItem("gastos", "Gastos", Icons.Filled.Receipt),
    AppNavDrawerItem("caja", "Caja", Icons.Filled.PointOfSale),
    AppNavDrawerItem("reporte", "Reporte", Icons.Filled.Assessment),
    AppNavDrawerItem("dashboard", "Balance", Icons.Filled.BarChart),
    AppNavDrawerItem("ajustes", "Ajustes", Icons.Filled.Settings),
)

/**
 * Recomposes whenever vm.tema emits, so choosing a chip in Ajustes restyles the whole app at once,
 * without restarting the activity.
 */
@Composable
private fun FiadoApp(vm: FiadoViewModel) {
    val tema by vm.tema.collectAsState()
    // Exhaustive over TemaModo. Only SISTEMA consults the device setting; CLARO and OSCURO ignore
    // it.
    val oscuro = when (tema) {
        TemaModo.SISTEMA -> isSystemInDarkTheme()
        TemaModo.CLARO -> false
        TemaModo.OSCURO -> true
    }
    // The brand palette and the Material scheme come from the same boolean, so they always agree
    // on light or dark.
    val paleta = if (oscuro) DarkBrand else LightBrand
    // Only `primary` is overridden with the palette's accent; every other Material colour keeps
    // the library default for that mode.
    val colores = if (oscuro) darkColorScheme(primary = paleta.accent) else lightColorScheme(primary = paleta.accent)
    // Composables below this point read the palette through LocalBrand instead of taking it as a
    // parameter.
    CompositionLocalProvider(LocalBrand provides paleta) {
        MaterialTheme(colorScheme = colores) {
            Navegacion(vm)
            // Composed after Navegacion inside the same theme, so the version dialog draws over
            // whatever screen is showing.
            AvisoVersion()
        }
    }
}

@Composable
private fun Navegacion(vm: FiadoViewModel) {
    // The controller is remembered, so the back stack survives recomposition. All destinations
    // receive this one instance to push and pop routes.
    val nav = rememberNavController()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // This is the destination's route pattern, for example "cliente/{id}" rather than the
    // filled-in path. It is null before the graph has a current entry. The drawer sheet receives
    // it together with the drawer state and scope.
    val rutaActual = nav.currentBackStackEntryAsState().value?.destination?.route
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = { ModalDrawerSheet { AppNavDrawerSheet(drawerItems, rutaActual, scope, drawerState, nav) } },
    ) {
        // The start route must match one of the `composable` routes below; the app opens on the
        // client list.
        NavHost(nav, startDestination = "clientes") {
            // Each destination object is built with what it needs and then invoked with the
            // AnimatedContentScope (`this`) and the back stack entry (`it`). Only Clientes also
            // gets the coroutine scope and drawer state.
            composable("clientes") { ClientesDestination(vm, nav, scope, drawerState)(this, it) }
            // The {id} segment is declared as a Long, so the detail destination reads a numeric
            // argument from the entry.
            composable("cliente/{id}", listOf(navArgument("id") { type = NavType.LongType })) {
                ClienteDetalleDestination(vm, nav)(this, it)
            }
            composable("movimientos/{clienteId}", listOf(navArgument("clienteId") { type = NavType.LongType })) {
                MovimientosDestination(vm, nav)(this, it)
            }
            composable("cuotas/{planId}", listOf(navArgument("planId") { type = NavType.LongType })) {
                CuotasDestination(vm, nav)(this, it)
            }
            composable("reporte") { ReporteDestination(vm, nav)(this, it) }
            composable("dashboard") { DashboardDestination(vm, nav)(this, it) }
            composable("faltantes") { FaltantesDestination(vm, nav)(this, it) }
            composable("empenos") { EmpenosDestination(vm, nav)(this, it) }
            composable("prestamos") { PrestamosDestination(vm, nav)(this, it) }
            composable("gastos") { GastosDestination(vm, nav)(this, it) }
            composable("compras") { ComprasDestination(vm, nav)(this, it) }
            // This route and "cajeros" and "reporte_caja" below are not in drawerItems. They are
            // reached only by navigate calls from other screens, such as Ajustes pushing "cajeros"
            // and Caja pushing "reporte_caja".
            composable("reporte_compras") { ReporteComprasDestination(vm, nav)(this, it) }
            composable("caja") { CajaDestination(vm, nav)(this, it) }
            composable("cajeros") { CajerosDestination(vm, nav)(this, it) }
            composable("reporte_caja") { ReporteCajaDestination(vm, nav)(this, it) }
            composable("ajustes") { AjustesDestination(vm, nav)(this, it) }
        }
    }
}

/** Aviso de una versión publicada más nueva que esta, con enlace a su APK. */
@Composable
private fun AvisoVersion() {
    // The context is captured during composition because the button's click lambda runs outside it
    // and needs it for startActivity.
    val ctx = LocalContext.current
    // Null means no dialog. The value is held by `remember`, not saved state, so it is lost when
    // the activity is recreated.
    var nueva by remember { mutableStateOf<VersionInfo?>(null) }
    // A `Unit` key runs the check once each time this composable enters composition. That is at
    // launch, and again if the activity is recreated, for example on rotation.
    LaunchedEffect(Unit) {
        // Only a strictly newer build is kept. For example, with installed code 12, a server code
        // of 13 shows the dialog, while 12 or 11 gives null. A null reply from getVersion also
        // leaves no dialog.
        nueva = Api.getVersion()?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
    }
    // The dialog exists only while `nueva` is set. Dismissing, "Luego" and "Descargar" all reset
    // it to null, so it does not reappear in this composition.
    nueva?.let { v ->
        AlertDialog(
            onDismissRequest = { nueva = null },
            title = { Text("Nueva versión ${v.versionName}") },
            text = { Text(v.notas) },
            confirmButton = {
                TextButton(onClick = {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(v.apkUrl)))
                    nueva = null
                }) { Text("Descargar") }
            },
            dismissButton = { TextButton(onClick = { nueva = null }) { Text("Luego") } },
        )
    }
}

/*
 * Debtors report: the clients who owe, their total, and an action that shares the CSV of
 * reporteCsv() as a file through the app's FileProvider.
 */
package com.zenrefen.fiado.ui

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.zenrefen.fiado.data.ClienteConSaldo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the clients who owe and their total, and offers a share action for the CSV. Both input
 * flows start empty. The debtor list and its total are worked out on each recomposition from the
 * current lists.
 */
@Composable
internal fun ReporteScreen(model: FiadoViewModel, onBack: () -> Unit) {
    val clientes by model.clientes.collectAsState(initial = emptyList())
    val saldosCat by model.saldosCategoria.collectAsState(initial = emptyList())
    // The same rows as the DAO's reporteDeudores: active clients with a positive balance.
    val deudores = clientes.filter { it.saldo > 0 }
    // Maps each client id to the list of categories it has balances in, for ReporteScreenContent
    // to show beside each debtor.
    val catsPorCliente = saldosCat.groupBy({ it.clienteId }, { it.categoria })
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Reporte") },
                navigationIcon = { BackButton(onBack) },
                actions = {
                    IconButton(onClick = {
                        scope.launch {
                            // The CSV always goes to the same name in the cache directory, so each
                            // share overwrites the previous file.
                            val file = File(ctx.cacheDir, "deudores.csv")
                            val csv = model.reporteCsv()
                            // Only the file write is moved to the IO dispatcher; the coroutine
                            // returns to the UI scope before the URI and intent are built.
                            withContext(Dispatchers.IO) { file.writeText(csv) }
                            // getUriForFile needs this authority to match a FileProvider declared
                            // by the app, and the file's directory must be one that provider
                            // exposes; otherwise it throws.
                            val uri = FileProvider.getUriForFile(ctx, "com.zenrefen.fiado.fileprovider", file)
                            // The read-grant flag lets the app the user picks open the content URI
                            // without holding storage permission.
                            val send = Intent(Intent.ACTION_SEND).setType("text/csv")
                                .putExtra(Intent.EXTRA_STREAM, uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            ctx.startActivity(Intent.createChooser(send, "Compartir reporte"))
                        }
                    }) { Icon(Icons.Filled.Share, contentDescription = "Compartir CSV") }
                },
            )
        },
    ) { pad -> ReporteScreenContent(pad, deudores, catsPorCliente, deudores.sumOf { it.saldo }) }
}

/** Contenido de la píldora: total de la calle y cuántos deben. */
@Composable
internal fun ReporteScreenTotal(total: Double, deudores: List<ClienteConSaldo>) =
    Column(Modifier.padding(horizontal = 24.dp, vertical = 16.dp)) {
        Text("Total por cobrar", color = brand.onPill, style = MaterialTheme.typography.labelLarge)
        Text(total.asMoney(), color = brand.onPill, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The phrase follows the count: 1 gives "1 cliente debe", while 0 or 4 give "0 clientes
        // deben" or "4 clientes deben".
        Text("${deudores.size} ${if (deudores.size == 1) "cliente debe" else "clientes deben"}", color = brand.onPill)
    }

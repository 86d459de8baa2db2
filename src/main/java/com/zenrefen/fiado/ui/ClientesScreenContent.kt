/*
 * Draws the clients screen: a summary card with the total owed and one bar per category, a search
 * field, category filter chips, an empty-state message and the client list. The caller owns every
 * piece of state. This code only writes the search text and the chosen category back into the
 * MutableState it was handed. It shows filtrados exactly as given, so the search and category
 * filtering happen before this function is called. All values are read through State, so changes
 * to those states make the affected parts redraw.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenrefen.fiado.data.Categoria
import com.zenrefen.fiado.data.ClienteConSaldo
import com.zenrefen.fiado.data.SaldoCategoria

@Composable
internal fun ClientesScreenContent(
    pad: PaddingValues,
    intentarAgregar: () -> Unit,
    filtrados: List<ClienteConSaldo>,
    catsPorCliente: Map<Long, List<Categoria>>,
    onOpen: (Long) -> Unit,
    saldosCat: State<List<SaldoCategoria>>,
    total: State<Double>,
    query: MutableState<String>,
    filtroCat: MutableState<Categoria?>,
    clientes: State<List<ClienteConSaldo>>,
) {
    Column(modifier = Modifier.fillMaxSize().padding(pad)) {

        // ── Resumen con gráfico de barras ─────────────────────────────────
        val saldoPorCat: (Categoria) -> Double = { cat ->
            saldosCat.value.filter { it.categoria == cat }.sumOf { it.saldo }
        }
        val fiado = saldoPorCat(Categoria.FIADO); val prestamo = saldoPorCat(Categoria.PRESTAMO); val empeno = saldoPorCat(Categoria.EMPENO)
        // All three bars share this maximum as their scale. The 1.0 floor keeps the scale from
        // being zero when every balance is zero. For example, fiado 500, prestamo 200 and empeno 0
        // give a scale of 500. With all three at 0 the scale is 1.0.
        val maxTotal = maxOf(fiado, prestamo, empeno, 1.0)
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                .background(brush = brand.heroGradient, shape = RoundedCornerShape(28.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 22.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Total por cobrar", style = MaterialTheme.typography.labelMedium,
                        color = brand.heroMuted, fontWeight = FontWeight.Medium)
                    // The headline figure comes from the caller's total state. It is not worked
                    // out from the three category sums drawn below.
                    Text(total.value.asMoney(), style = MaterialTheme.typography.displaySmall,
                        fontWeight = FontWeight.Bold, color = brand.heroText)
                }
                // A one-dp divider drawn in the hero text colour at 15 percent opacity.
                Box(
                    Modifier.fillMaxWidth().height(1.dp)
                        .background(brand.heroText.copy(alpha = 0.15f)),
                )
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    HomeCatBar("Fía", fiado, maxTotal)
                    HomeCatBar("Préstamo", prestamo, maxTotal)
                    HomeCatBar("Empeño", empeno, maxTotal)
                }
            }
        }

        // ── Buscador ──────────────────────────────────────────────────────
        OutlinedTextField(
            value = query.value, onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            placeholder = { Text("Buscar clientes") }, singleLine = true, shape = RoundedCornerShape(28.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = brand.glass, unfocusedContainerColor = brand.glass,
                focusedBorderColor = Color.Transparent, unfocusedBorderColor = Color.Transparent,
            ),
        )

        // ── Filtro por categoría ──────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip(selected = filtroCat.value == null, onClick = { filtroCat.value = null }, label = { Text("Todos") })
            // One chip per Categoria entry, in declaration order. Tapping a chip that is already
            // selected sets the same value again, so it never toggles off.
            Categoria.entries.forEach { c ->
                FilterChip(selected = filtroCat.value == c, onClick = { filtroCat.value = c }, label = { AutoClipText(categoriaLabel(c)) })
            }
        }

        when {
            // The full client list is checked first. With no clients at all, the add prompt shows
            // instead of "Sin resultados", even when there is search text.
            clientes.value.isEmpty() -> EstadoVacio(
                "Sin clientes todavía",
                "Toca aquí o el botón + para agregar tu primer cliente.",
                onClick = intentarAgregar,
            )
            // The message quotes the search text even when only the category filter emptied the
            // list, and the text may be blank.
            filtrados.isEmpty() -> EstadoVacio("Sin resultados", "No hay clientes que coincidan con \"${query.value}\".")
        }

        // The list is still drawn under an empty-state message, but then it has no rows. The 96dp
        // bottom padding leaves room to scroll the last row above whatever sits at the bottom
        // edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 4.dp),
            contentPadding = PaddingValues(bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keying rows by client id keeps each row's state with its client when the order
            // changes. Compose throws if two clients share an id.
            items(filtrados, key = { it.id }) { cs -> clienteItem(cs, catsPorCliente, onOpen) }
        }
    }
}

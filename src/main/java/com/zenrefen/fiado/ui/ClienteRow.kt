/*
 * One client in a list: avatar, name, phone, the categories with a balance as chips, and the
 * balance, marked when the credit limit is reached. clienteItem draws a ClienteConSaldo with it.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenrefen.fiado.data.Categoria
import com.zenrefen.fiado.data.ClienteConSaldo

/** Etiqueta visible de una categoría. */
internal fun categoriaLabel(c: Categoria): String = c.etiqueta

/** Texto de una línea que se recorta al ancho disponible. */
@Composable
internal fun AutoClipText(texto: String) = Text(texto, maxLines = 1, softWrap = false, overflow = TextOverflow.Clip)

@Composable
internal fun clienteItem(cs: ClienteConSaldo, catsPorCliente: Map<Long, List<Categoria>>, onOpen: (Long) -> Unit) =
    ClienteRow(
        nombre = cs.nombre,
        telefono = cs.telefono,
        saldo = cs.saldo,
        sobreLimite = cs.sobreLimite,
        limiteCredito = cs.limiteCredito,
        categorias = catsPorCliente[cs.id].orEmpty(),
        onClick = { onOpen(cs.id) },
    )

@Composable
internal fun ClienteRow(
    nombre: String,
    telefono: String?,
    saldo: Double,
    sobreLimite: Boolean,
    limiteCredito: Double?,
    categorias: List<Categoria>,
    onClick: () -> Unit,
) {
    GlassCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            InicialAvatar(nombre)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(nombre, fontWeight = FontWeight.SemiBold, color = brand.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (!telefono.isNullOrBlank()) {
                    Text(telefono, style = MaterialTheme.typography.bodySmall, color = brand.muted)
                }
                if (categorias.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { categorias.forEach { CategoriaChip(it) } }
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(saldo.asMoney(), fontWeight = FontWeight.Bold, color = if (saldo > 0) brand.debt else brand.money)
                if (sobreLimite && limiteCredito != null) {
                    Text("⚠ Límite ${limiteCredito.asMoney()}", style = MaterialTheme.typography.labelSmall, color = brand.debt)
                }
            }
        }
    }
}

@Composable
private fun CategoriaChip(c: Categoria) {
    val (fondo, texto) = when (c) {
        Categoria.FIADO -> brand.chipFia to brand.chipOnFia
        Categoria.PRESTAMO -> brand.chipPrestamo to brand.chipOnPrestamo
        Categoria.EMPENO -> brand.chipEmpeno to brand.chipOnEmpeno
    }
    Text(
        categoriaLabel(c),
        modifier = Modifier.background(fondo, RoundedCornerShape(8.dp)).padding(horizontal = 6.dp, vertical = 1.dp),
        style = MaterialTheme.typography.labelSmall,
        color = texto,
    )
}

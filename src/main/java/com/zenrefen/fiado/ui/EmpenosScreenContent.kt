/*
 * Lays out the empenos screen as a composable object: a column filling the screen and padded by
 * the caller's insets holds a rounded banner built from total, above a lazy list of items. The
 * list comes from the State when the list is built, so a new list value changes both the row count
 * and the rows' data. The total is a plain Double fixed at construction.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenrefen.fiado.data.EmpenoItem

internal class EmpenosScreenContent(
    private val pad: PaddingValues,
    private val empenos: State<List<EmpenoItem>>,
    private val onOpen: (Long) -> Unit,
    private val total: Double,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(32.dp),
                color = brand.pill,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border = null,
                content = { EmpenosTotalContent(total)() },
            )
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                reverseLayout = false,
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(bottom = 96.dp),
            ) {
                // Reading the value once here gives the count and every row the same list
                // snapshot, so an index below list.size always finds its item.
                val list = empenos.value
                items(list.size) { EmpenoItemContent(list, onOpen)(this, it) }
            }
        }
    }
}

/*
 * One drawer entry: its route, the label shown and its icon.
 */
package com.zenrefen.fiado.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

internal data class AppNavDrawerItem(val route: String, val label: String, val icon: ImageVector)

@Composable
internal fun AppNavDrawerLabel(item: AppNavDrawerItem) = Text(item.label)

@Composable
internal fun AppNavDrawerIcon(item: AppNavDrawerItem) = Icon(item.icon, contentDescription = null)

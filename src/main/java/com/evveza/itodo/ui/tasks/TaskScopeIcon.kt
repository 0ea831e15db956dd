/*
 * Draws the icon that the smart view supplies, at 20 dp in Neon. It has no content description, so
 * it is decorative only.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evveza.itodo.ui.theme.Neon

@Composable
fun TaskScopeIcon(
    view: SmartView,
) {
    Icon(view.icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Neon)
}

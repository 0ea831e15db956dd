/*
 * Draws a rounded tag icon at 20 dp. Its tint comes from tagColor for each tag rather than from a
 * fixed theme color. With a null content description it is decorative only.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Sell
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evveza.itodo.data.model.Tag

@Composable
fun TagIcon(
    tag: Tag,
) {
    Icon(Icons.Rounded.Sell, contentDescription = null, modifier = Modifier.size(20.dp), tint = tagColor(tag))
}

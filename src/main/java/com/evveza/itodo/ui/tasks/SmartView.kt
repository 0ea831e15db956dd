/*
 * Bundles a TaskScope with an ImageVector icon as a data class compared by value.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.ui.graphics.vector.ImageVector
import com.evveza.itodo.data.model.TaskScope

data class SmartView(
    val scope: TaskScope,
    val icon: ImageVector
)

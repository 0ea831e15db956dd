/*
 * Shows the title of the smart view's scope, not of the view itself, as 16 sp Ink text.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.evveza.itodo.ui.theme.Ink

@Composable
fun TaskScopeTitle(
    view: SmartView,
) {
    Text(view.scope.title, color = Ink, fontSize = 16.sp)
}

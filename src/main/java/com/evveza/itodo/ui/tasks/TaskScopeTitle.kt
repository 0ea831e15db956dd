package com.evveza.itodo.ui.tasks

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.sp

import com.evveza.itodo.ui.theme.Ink

/**
 * Scope title text for a smart view, drawn in ink at 16sp like the other row labels.
 */
class TaskScopeTitle(
    private val view: SmartView,
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        Text(view.scope.title, color = Ink, fontSize = 16.sp)
    }
}

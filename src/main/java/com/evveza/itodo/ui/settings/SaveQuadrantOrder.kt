/*
 * Stores the raw quadrant order in prefs, then shows a confirmation toast.
 */
package com.evveza.itodo.ui.settings

import com.evveza.itodo.AppContainer

internal suspend fun saveQuadrantOrder(
    container: AppContainer,
    raw: String,
    onToast: (String) -> Unit,
) {
    container.prefs.setQuadrantOrder(raw)
    onToast("象限顺序已保存")
}

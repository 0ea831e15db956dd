/*
 * A suspend job that stores the chosen appearance string through the container's preferences; it
 * ignores the scope it receives.
 */
package com.evveza.itodo.ui.settings

import com.evveza.itodo.AppContainer
import kotlinx.coroutines.CoroutineScope

private class SetAppearanceJob(
    val container: AppContainer,
    val value: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        container.prefs.setAppearance(value)
    }
}

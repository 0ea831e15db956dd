package com.evveza.itodo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.evveza.itodo.session.AppSession
import com.evveza.itodo.ui.ITodoRootView
import com.evveza.itodo.ui.login.LoginScreen

@Composable
private fun ITodoApp(container: AppContainer) {
    // Remembered so that recompositions keep the same session instance.
    val session = remember { AppSession(container) }
    var restored by remember { mutableStateOf(false) }
    // Keyed on Unit, so restore runs once while this composable stays in composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        session.restore()
        restored = true
    }
    // Nothing is shown until the stored session has been restored
    if (!restored) return
    if (session.canEnterMain) {
        ITodoRootView(session, container)
    } else {
        LoginScreen(session, container)
    }
}

/*
 * The launcher activity asks for notification permission on Android 13 and later, creates the
 * reminder channel, and then sets Compose content. That content maps the stored appearance
 * preference to a theme and sets the status bar icon contrast to match. ITodoApp creates one
 * AppSession, waits for its restore, and then shows either the main root view or the login screen
 * depending on canEnterMain.
 */
package com.evveza.itodo

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.evveza.itodo.notif.TaskNotificationScheduler
import com.evveza.itodo.session.AppSession
import com.evveza.itodo.ui.ITodoRootView
import com.evveza.itodo.ui.login.LoginScreen
import com.evveza.itodo.ui.theme.ITodoTheme
import com.evveza.itodo.ui.theme.LocalDarkOverride

class MainActivity : ComponentActivity() {

    // 通知权限（Android 13+ 运行时权限）。结果不做处理。
    private val notificationPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Android 13+ 启动时申请通知权限（任务提醒发通知用）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // 创建提醒通道
        TaskNotificationScheduler.ensureChannel(this)
        val container = (applicationContext as ITodoApplication).container
        setContent {
            // Until prefs emit, the initial value "system" makes the first frames follow the
            // system theme; any value other than "light" or "dark" also maps to null.
            val appearance by container.prefs.appearanceFlow.collectAsState(initial = "system")
            // forcedDark = null → 跟随系统；同时通过 LocalDarkOverride 下发
            val forcedDark: Boolean? = when (appearance) {
                "light" -> false
                "dark"  -> true
                else    -> null
            }
            // Example: "dark" gives forcedDark true, so darkTheme is true whatever the system
            // says; "system" gives null, so isSystemInDarkTheme decides.
            val darkTheme: Boolean = forcedDark ?: isSystemInDarkTheme()

            // 状态栏图标亮度：浅主题时图标深色（isAppearanceLightStatusBars=true），
            // 深主题时图标浅色。用 WindowInsetsController 自己设
            val view = LocalView.current
            // Skips the window access in editor preview mode.
            if (!view.isInEditMode) {
                // SideEffect runs after every successful recomposition, so the status bar flag
                // follows each darkTheme change.
                SideEffect {
                    val window = (view.context as Activity).window
                    WindowCompat.getInsetsController(window, view)
                        .isAppearanceLightStatusBars = !darkTheme
                }
            }

            // Descendants read null here to mean that the theme follows the system, as opposed to
            // a forced light or dark choice.
            CompositionLocalProvider(LocalDarkOverride provides forcedDark) {
                ITodoTheme(darkTheme = darkTheme) {
                    ITodoApp(container)
                }
            }
        }
    }
}

@Composable
private fun ITodoApp(container: AppContainer) {
    // remember keeps one session across recompositions but not across Activity recreation; the
    // container it wraps survives because it lives on the Application.
    val session = remember { AppSession(container) }
    var restored by remember { mutableStateOf(false) }
    // Keyed on Unit, so restore runs once each time this composable enters composition, and
    // restored flips only after restore returns.
    LaunchedEffect(Unit) {
        session.restore()
        restored = true
    }
    // Nothing is shown until the stored session has been restored
    if (!restored) return
    // This is read only after restore has completed, so the choice reflects the stored session
    // rather than the defaults.
    if (session.canEnterMain) {
        ITodoRootView(session, container)
    } else {
        LoginScreen(session, container)
    }
}

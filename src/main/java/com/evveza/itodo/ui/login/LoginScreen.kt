/*
 * Renders the sign-in screen and turns the form into either an email/password login or
 * registration through container.services, or a switch to local mode through
 * session.enterLocalMode. The fields, a busy flag, an error message and a server-config toggle are
 * Compose state local to LoginScreen. submit launches the request on the composition's coroutine
 * scope and writes busy and error back, which recomposes the buttons and the error line. A
 * returned token goes to session.signIn. While showServerConfig is true, ServerConfigScreen
 * replaces the whole form until its onBack clears the flag.
 */
package com.evveza.itodo.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.AppContainer
import com.evveza.itodo.session.AppSession
import com.evveza.itodo.ui.server.ServerConfigScreen
import com.evveza.itodo.ui.theme.GlassBackdrop
import com.evveza.itodo.ui.theme.Neon
import kotlinx.coroutines.launch

/**
 * 登录页：邮箱 + 密码登录 / 注册，或进入本地模式；登录前可先改服务器地址。
 * 出错（未填写、密码错误、服务器不可达）只在页面上提示。
 */
@Composable
fun LoginScreen(session: AppSession, container: AppContainer) {
    // Email and password use rememberSaveable, so typed text survives configuration changes; busy,
    // error and showServerConfig use plain remember and return to their defaults when the activity
    // is recreated.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showServerConfig by remember { mutableStateOf(false) }
    // The scope is tied to this composable and is cancelled when LoginScreen leaves the
    // composition.
    val scope = rememberCoroutineScope()

    // 登录 / 注册共用：取得 token → 持久化（signIn）→ 进入主界面
    fun submit(register: Boolean) {
        // Only blank fields are rejected here. The email is trimmed at the call below, while the
        // password is sent exactly as typed, spaces included.
        if (email.isBlank() || password.isBlank()) {
            error = "请输入邮箱和密码"
            return
        }
        // busy disables the login, register and local-mode buttons until the finally block clears
        // it, so a second tap cannot start a parallel request. error is cleared so an old message
        // does not linger during the new attempt.
        busy = true; error = null
        scope.launch {
            try {
                val token = if (register) container.services.register(email.trim(), password)
                else container.services.login(email.trim(), password)
                // A null or blank token counts as failure: for example, a login that returns a
                // blank string shows 登录失败 and signIn is skipped.
                if (token.isNullOrBlank()) {
                    error = if (register) "注册失败" else "登录失败"
                } else {
                    session.signIn(token)
                }
            } catch (e: Exception) {
                // An exception's own message, such as a network error, is shown verbatim; only an
                // exception without a message falls back to the generic text.
                error = e.message ?: if (register) "注册失败" else "登录失败"
            } finally { busy = false }
        }
    }

    // 子页覆盖：服务器配置页
    if (showServerConfig) {
        ServerConfigScreen(container = container, onBack = { showServerConfig = false })
        // Returning early skips the login form for this composition. The state above is still
        // remembered, so the typed email and password are kept when onBack comes back here.
        return
    }

    Box(Modifier.fillMaxSize()) {
        GlassBackdrop(modifier = Modifier.matchParentSize())
        Column(
            Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))
            Text("iTodo", fontSize = 34.sp, fontWeight = FontWeight.Bold, color = Neon)
            Text("登录以同步你的任务", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))

            OutlinedTextField(
                email, { email = it }, label = { Text("邮箱") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                password, { password = it }, label = { Text("密码") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )

            error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }

            Button(
                onClick = { submit(register = false) }, enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(46.dp), shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.buttonColors(containerColor = Neon),
            ) {
                // The spinner replaces the login label while busy, whichever of the two buttons
                // started the request.
                if (busy) CircularProgressIndicator(Modifier.height(20.dp), strokeWidth = 2.dp, color = Color.White)
                else Text("登录", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            OutlinedButton(
                onClick = { submit(register = true) }, enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(46.dp), shape = MaterialTheme.shapes.medium,
            ) { Text("注册", fontSize = 15.sp) }

            TextButton(onClick = { session.enterLocalMode() }, enabled = !busy) {
                Text("本地模式（不登录，数据仅存本机）", color = Neon, fontSize = 14.sp)
            }

            Spacer(Modifier.height(8.dp))
            // baseUrl is read at composition, so it shows the address in effect when this screen
            // last recomposed.
            Text("服务器：${container.baseUrl}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            TextButton(onClick = { showServerConfig = true }) { Text("服务器配置", fontSize = 14.sp) }
        }
    }
}

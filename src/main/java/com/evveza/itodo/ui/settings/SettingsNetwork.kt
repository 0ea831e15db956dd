/*
 * Builds the settings "connection" section, which opens the server configuration screen and runs
 * two probes against the current base URL: an HTTP health check and a timed TCP connect. Each
 * probe sets its busy flag, which disables its row and shows a spinner, then launches a coroutine
 * that stores the result message and clears the flag. Both probe functions run blocking network
 * I/O on Dispatchers.IO and catch every exception, returning a message string instead. The UI
 * chooses green or red by matching that string's text.
 */
package com.evveza.itodo.ui.settings

import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.AppContainer
import com.evveza.itodo.ui.anniversary.TEXT_SECONDARY
import com.evveza.itodo.ui.components.FormLabel
import com.evveza.itodo.ui.components.SectionCard
import com.evveza.itodo.ui.theme.Neon
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ConnectionSection(container: AppContainer, onOpenServerConfig: () -> Unit) {
    val scope = rememberCoroutineScope()
    var testing by remember { mutableStateOf(false) }
    var pinging by remember { mutableStateOf(false) }
    var connectionMessage by remember { mutableStateOf<String?>(null) }
    var pingMessage by remember { mutableStateOf<String?>(null) }

    FormLabel("连接")
    SectionCard {
        SettingsRow(
            label = "服务器配置",
            trailing = { Text("›", color = TEXT_SECONDARY, fontSize = 16.sp) },
            onClick = { onOpenServerConfig() },
        )
        SettingsRow(
            label = "测试连接",
            enabled = !testing,
            trailing = { if (testing) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Neon) },
            onClick = {
                testing = true
                connectionMessage = null
                scope.launch {
                    // The base URL is read when the row is clicked, so the probe uses whichever
                    // address is in effect at that moment.
                    connectionMessage = checkServer(container.baseUrl)
                    testing = false
                }
            },
        )
        SettingsRow(
            label = "Ping（网络探测）",
            enabled = !pinging,
            trailing = { if (pinging) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Neon) },
            onClick = {
                pinging = true
                pingMessage = null
                scope.launch {
                    pingMessage = pingHost(container.baseUrl)
                    pinging = false
                }
            },
        )
        connectionMessage?.let {
            Text(
                text = it,
                color = if (it == "连接成功") GREEN else RED, fontSize = 12.sp,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
            )
        }
        pingMessage?.let {
            Text(
                text = it,
                color = if (it.startsWith("Ping 成功")) GREEN else RED, fontSize = 12.sp,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
            )
        }
        // 三类服务器地址维护点均在「服务器配置」页；此处只测试 / Ping 当前生效地址
        Text(
            "三类服务器地址（飞牛内网 / 自部署 / 飞牛公网）与「登录使用」后端在服务器配置页维护；此处测试与 Ping 针对当前生效地址。",
            color = TEXT_SECONDARY, fontSize = 12.sp,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
        )
    }
}

private suspend fun checkServer(baseURL: String): String = withContext(Dispatchers.IO) {
    try {
        val url = URL("${baseURL.trimEnd('/')}/health")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.requestMethod = "GET"
        // Disconnecting in finally releases the connection even when responseCode throws; that
        // exception still reaches the outer catch.
        val code = try { conn.responseCode } finally { conn.disconnect() }
        // Only 2xx codes count as healthy. For example, a 404 yields the failure text containing
        // "HTTP 404".
        if (code in 200..299) "连接成功" else "服务器未通过健康检查（HTTP $code）"
    } catch (e: Exception) {
        "连接失败：${e.message ?: "网络错误"}"
    }
}

private suspend fun pingHost(baseURL: String): String = withContext(Dispatchers.IO) {
    try {
        val uri = Uri.parse(baseURL)
        // A URL that Uri cannot split into a host, such as one without a scheme, returns early
        // with the invalid-address message.
        val host = uri.host ?: return@withContext "Ping 失败：地址无效"
        val port = if (uri.port > 0) uri.port else if (uri.scheme == "https") 443 else 80
        val start = System.currentTimeMillis()
        // This times a TCP connect only, with a 5-second timeout, rather than an ICMP echo; use
        // closes the socket afterwards.
        Socket().use { it.connect(InetSocketAddress(host, port), 5_000) }
        "Ping 成功（${System.currentTimeMillis() - start} ms）"
    } catch (e: Exception) {
        "Ping 失败：${e.message ?: "网络错误"}"
    }
}

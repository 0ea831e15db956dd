/*
 * A Compose screen that edits three server address slots and picks which one is used for login.
 * Draft values live in saveable state, are filled once from persisted prefs by the launched
 * effect, and are edited by the text fields and radio row. Saving hands the drafts to the
 * container and shows the returned address. Testing resolves the selected slot's address from the
 * unsaved drafts and probes it with a temporary client. hostOf shortens addresses for the success
 * message.
 */
package com.evveza.itodo.ui.server

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.AppContainer
import com.evveza.itodo.data.prefs.AppPrefs
import com.evveza.itodo.data.remote.ItodoApi
import com.evveza.itodo.ui.theme.Neon
import kotlinx.coroutines.launch

/**
 * Server endpoint configuration: three address slots — intranet (内网), self-hosted (自部署) and public (公网) —
 * one of which is enabled for login. Saving stores the config and shows the resulting address as the current one.
 */
@Composable
fun ServerConfigScreen(container: AppContainer, onBack: () -> Unit) {
    // Draft form state — saveable across rotations.
    var intranet by rememberSaveable { mutableStateOf("") }
    var cloud by rememberSaveable { mutableStateOf("") }
    var publicAddr by rememberSaveable { mutableStateOf("") }
    // Starts as INTRANET and stays that way when no stored config exists.
    var enabledType by rememberSaveable { mutableStateOf(AppPrefs.EnabledTypes.INTRANET) }
    // Saveable, so a recreated composition does not reseed the form and wipe edits. It also keeps
    // Save disabled until seeding finishes.
    var loaded by rememberSaveable { mutableStateOf(false) }
    var currentAddr by rememberSaveable { mutableStateOf("") }
    // Unlike the drafts, these flags and messages use plain remember and reset when the screen is
    // recreated.
    var testing by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    var formError by remember { mutableStateOf<String?>(null) }
    // Coroutines in this scope are cancelled when the screen leaves composition, which also stops
    // an in-flight save or test.
    val scope = rememberCoroutineScope()

    // Seed the form from persisted config (or fall back to the current base URL) on first show.
    LaunchedEffect(Unit) {
        if (loaded) return@LaunchedEffect
        val cfg = container.prefs.loadServerConfig()
        // When any slot is stored, all four fields come from the config. Otherwise only the
        // intranet slot is prefilled with the live base URL.
        if (cfg.hasAny) {
            intranet = cfg.intranet; cloud = cfg.cloud; publicAddr = cfg.public; enabledType = cfg.enabledType
        } else {
            intranet = container.baseUrl
        }
        // Shows the container's live base URL, whichever slot it came from.
        currentAddr = container.baseUrl
        loaded = true
    }

    // Probes the drafts as typed, so an address can be tested before it is saved. Both messages
    // are cleared first, so only this probe's outcome is shown.
    fun testConnection() {
        testing = true; result = null; formError = null
        scope.launch {
            try {
                // A null address means the selected slot has no address yet.
                val enabledAddr = container.prefs.resolveEnabledAddress(intranet, cloud, publicAddr, enabledType)
                    ?: throw IllegalStateException("「登录使用」选中的服务后端尚未填写地址")
                // A throwaway client for the test probe — not the app's live client.
                val api = ItodoApi.create(enabledAddr) { null }
                // Failures of the request are captured here rather than reaching the outer catch.
                // That lets the 401 rule below inspect the message.
                val r = runCatching { api.tasks() }
                if (r.isSuccess) result = "✓ 连接成功（${hostOf(enabledAddr)}）"
                // This branch runs only on failure. For example, a message like "HTTP 401
                // Unauthorized" yields the success text with the host. A timeout message goes to
                // formError instead.
                r.exceptionOrNull()?.let { e ->
                    val m = e.message.orEmpty()
                    // A 401 means the host is reachable; treat it as connected.
                    if (m.contains("401")) result = "✓ 连接成功（${hostOf(enabledAddr)}）"
                    else formError = "✗ 连接失败：$m"
                }
            } catch (e: Exception) { formError = "✗ ${e.message}" }
            finally { testing = false }
        }
    }

    // 系统返回键同样回到上一页
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回") }
            Text("服务器配置", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        // Only this inner column scrolls; the header row above stays fixed.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start,
        ) {
            // Updated only at load and after a successful save, not while editing.
            Text("当前生效地址：$currentAddr", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)

            OutlinedTextField(intranet, { intranet = it }, label = { Text("内网") }, placeholder = { Text("host:port") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(cloud, { cloud = it }, label = { Text("自部署") }, placeholder = { Text("host:port") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(publicAddr, { publicAddr = it }, label = { Text("公网") }, placeholder = { Text("host:port") }, singleLine = true, modifier = Modifier.fillMaxWidth())

            Text("登录使用：", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The row and the radio button both set the same key, so tapping the label selects
                // the option too.
                listOf(AppPrefs.EnabledTypes.INTRANET to "内网", AppPrefs.EnabledTypes.CLOUD to "自部署", AppPrefs.EnabledTypes.PUBLIC to "公网").forEach { (key, label) ->
                    Row(
                        Modifier.selectable(selected = enabledType == key, onClick = { enabledType = key }),
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
                    ) { RadioButton(selected = enabledType == key, onClick = { enabledType = key }); Text(label, fontSize = 14.sp) }
                }
            }

            // The normalization described here is performed when saving, not by this screen.
            Text(
                "支持裸地址（自动补协议）；内网/公网地址自动补飞牛网关前缀与 /api，自部署地址仅补协议与 /api（反代路径原样保留）。",
                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Button(
                onClick = {
                    saving = true; result = null; formError = null
                    scope.launch {
                        try {
                            // The container returns the address that becomes live, which then
                            // replaces the displayed current address.
                            currentAddr = container.saveServerConfig(intranet, cloud, publicAddr, enabledType)
                            result = "已保存 ✓"
                        } catch (e: IllegalStateException) {
                            // Only an IllegalStateException is turned into a form message. The
                            // displayed current address is left unchanged.
                            formError = e.message
                        } finally { saving = false }
                    }
                },
                enabled = loaded && !saving,
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.buttonColors(containerColor = Neon),
            ) {
                // The spinner replaces the label while the save coroutine runs.
                if (saving) CircularProgressIndicator(Modifier.height(20.dp), strokeWidth = 2.dp, color = Color.White)
                else Text("保存", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }

            // Gated only on testing, so a test can run before seeding finishes or while a save is
            // in progress.
            OutlinedButton(
                onClick = { testConnection() }, enabled = !testing, modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = MaterialTheme.shapes.medium,
            ) {
                if (testing) CircularProgressIndicator(Modifier.height(20.dp), strokeWidth = 2.dp, color = Neon)
                else Text("测试连接", fontSize = 15.sp)
            }

            // Result and error are cleared at the start of each action, so these normally reflect
            // the latest save or test.
            result?.let { Text(it, color = Neon, fontSize = 13.sp) }
            formError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        }
    }
}

fun hostOf(url: String): String = Uri.parse(url).host ?: url

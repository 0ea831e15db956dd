/*
 * Walks the login screen against the Node stub, from saving a server address through error
 * messages to a sign-in that survives recreation.
 */
package com.evveza.itodo.ui.login

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.evveza.itodo.ui.habits.AppTabTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** 登录页对着本地的服务器替身（stubs/server/itodo-server.js）：改服务器地址、校验、登录、重启。 */
class LoginScreenTest : AppTabTest() {
    /**
     * True when at least one node matches.
     */
    private fun shown(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    /**
     * Returns the i-th text field in tree order. On the config page index 0 is the address, and on
     * the login page it is the email, with index 1 the password.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    /** 服务器配置 → 空邮箱提示 → 密码错误提示 → 登录进入主界面 → 重启仍已登录。 */
    @Test
    fun loginAgainstServer() {
        val port = freePort()
        startServer(port)
        waitFor(hasText("服务器配置"))
        rule.onNodeWithText("服务器配置").performClick()
        waitFor(hasText("保存"))
        field(0).performTextReplacement("http://127.0.0.1:$port")
        rule.onNodeWithText("保存").performClick()
        waitFor(hasText("已保存 ✓"))
        rule.onNodeWithContentDescription("返回").performClick()
        // The saved base URL is shown back with /api appended.
        waitFor(hasText("服务器：http://127.0.0.1:$port/api"))

        rule.onNodeWithText("登录").performClick()
        waitFor(hasText("请输入邮箱和密码"))

        val email = "u${System.nanoTime()}@itodo.test"
        // Registration goes straight through services, which now use the saved server
        // configuration.
        runBlocking { container.services.register(email, "secret") }
        field(0).performTextInput(email)
        field(1).performTextInput("wrong")
        rule.onNodeWithText("登录").performClick()
        waitFor(hasText("邮箱或密码错误"))

        field(1).performTextReplacement("secret")
        rule.onNodeWithText("登录").performClick()
        // The clickable 更多 tab only exists on the main screen, so its appearance confirms the
        // sign-in.
        waitFor(hasText("更多"))

        rule.activityRule.scenario.recreate()
        waitFor(hasText("更多"))
        // After recreation the main screen returns and no 注册 is shown, so the session was kept.
        assertEquals(false, shown(hasText("注册")))
    }
}

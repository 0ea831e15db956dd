/*
 * Runs the task tab against a node server process started before each test, with its listening
 * port read from the process's first output line. The app is set to that address and an account is
 * registered through the login screen. Tasks are then created, completed and edited over the
 * network. The server is killed during an edit to check the error path.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.evveza.itodo.data.model.TaskInput
import com.evveza.itodo.data.model.TaskScope
import com.evveza.itodo.vm.StoreRegistry
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** 登录到本机的服务器替身（stubs/server），新建并完成一个任务；服务器停掉后编辑失败。 */
class TaskServerTest : TasksTabTest() {
    private lateinit var server: Process
    private var port = 0

    @Before
    fun startServer() {
        server = ProcessBuilder("node", "stubs/server/itodo-server.js", "0").redirectErrorStream(true).start()
        // readLine blocks until the process prints; the port is the text after the last colon, so
        // that line must end in the number. Stderr is merged, so an early error line would fail
        // toInt.
        port = server.inputStream.bufferedReader().readLine().substringAfterLast(':').trim().toInt()
    }

    @After
    fun stopServer() {
        // The token is cleared because preferences outlive the test within the process and would
        // otherwise log the next test in.
        runBlocking { container.setToken(null) }
        server.destroy()
    }

    @Test
    fun quickAddAndToggleGoThroughTheServer() {
        runBlocking {
            container.setLocalMode(false)
            container.setToken(null)
            container.saveServerConfig("http://127.0.0.1:$port", null, null, "intranet")
        }
        // The activity is recreated so that it starts from the saved server config and the cleared
        // token, which is why the register screen is awaited next.
        rule.activityRule.scenario.recreate()
        waitFor("注册")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("tasks@example.com")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("secret123")
        text("注册").performClick()
        rule.waitUntil(15_000) { has("切换视图", description = true) }

        rule.onNodeWithContentDescription("新建任务").performClick()
        waitFor("新任务")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("服务器上的任务")
        rule.onNodeWithContentDescription("提交").performClick()
        chooseView("任务箱")
        waitFor("服务器上的任务")

        rule.onNode(isToggleable() and hasParent(hasText("服务器上的任务", substring = true))).performClick()
        waitGone("服务器上的任务")
        val completed = runBlocking { container.services.tasks(TaskScope.COMPLETED) }
        assertEquals(listOf("服务器上的任务"), completed.map { it.title })

        // 服务器停了，编辑保存失败：面板不关，提示任务页的错误
        seed(TaskInput("改不了的任务"))
        chooseView("任务箱")
        waitFor("改不了的任务")
        text("改不了的任务").performTouchInput { swipeLeft(startX = right, endX = left - 300f) }
        text("编辑").performClick()
        waitFor("编辑任务")
        // waitFor blocks until the process has exited, so the submit below cannot still reach it.
        server.destroy()
        server.waitFor()
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("改过的任务")
        rule.onNodeWithContentDescription("提交").performClick()
        // The store's own error message is then expected on screen while the edit sheet stays
        // open.
        rule.waitUntil(10_000) { StoreRegistry.tasks().error != null }
        waitFor(StoreRegistry.tasks().error!!)
        assertTrue(has("编辑任务") && !has("已保存"))
    }
}

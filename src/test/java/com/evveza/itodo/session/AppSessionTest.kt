/*
 * Checks that session state set through AppSession reaches storage and comes back after restart,
 * which builds a new container and session and blocks until restore completes. settle joins the
 * child jobs of appScope, so writes launched in the background finish before the next restart
 * reads them. The @After hook clears the shared DataStore, so a server address or token saved by
 * one test never reaches another.
 */
package com.evveza.itodo.session

import androidx.datastore.preferences.core.edit
import com.evveza.itodo.AppContainer
import com.evveza.itodo.data.prefs.dataStore
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AppSessionTest {
    private val app = RuntimeEnvironment.getApplication()

    // DataStore 是进程级单例：测完清空，不把本机地址等留给后续测试
    @After
    fun clear() { runBlocking { app.dataStore.edit { it.clear() } } }

    /** 等 appScope 里已发出的副作用（持久化、拉用户）做完。 */
    private fun AppContainer.settle() = runBlocking { appScope.coroutineContext.job.children.toList().joinAll() }

    /** 重启 = 新容器 + 新会话，restore 返回时状态即已就绪。 */
    private fun restart(): Pair<AppContainer, AppSession> {
        val c = AppContainer(app)
        val s = AppSession(c)
        // restore suspends, and blocking on it means the returned session's flags can be asserted
        // at once.
        runBlocking { s.restore() }
        return c to s
    }

    @Test
    fun localModeSurvivesRestart() {
        val (c, s) = restart()
        s.enterLocalMode(); c.settle()
        val (c2, s2) = restart()
        assertTrue(s2.isInLocalMode)
        assertTrue(s2.canEnterMain)

        s2.exitLocalMode(); c2.settle()
        assertFalse(restart().second.isInLocalMode)
    }

    @Test
    fun signedInTokenSurvivesRestart() = runBlocking {
        // 无人监听的本机端口：恢复后后台拉用户只会连接失败，不碰默认地址
        val port = ServerSocket(0).use { it.localPort }
        val c = AppContainer(app)
        // The empty strings for the other two arguments still leave the intranet URL saved with
        // /api appended, as read back from prefs below.
        assertEquals("http://127.0.0.1:$port/api", c.saveServerConfig("http://127.0.0.1:$port", "", "", "intranet"))
        c.setLocalMode(false)
        AppSession(c).signIn("tok-1")

        val (c2, s2) = restart()
        assertTrue(s2.isAuthenticated)
        assertEquals("tok-1", c2.token)
        assertEquals("http://127.0.0.1:$port/api", c2.baseUrl)
        assertEquals("http://127.0.0.1:$port/api", c2.prefs.loadServerConfig().intranet)
        // Joins the background user fetch, which can only fail against the unused port, so it does
        // not outlive the test.
        c2.settle()

        s2.signOut(); c2.settle()
        val (_, s3) = restart()
        assertFalse(s3.isAuthenticated)
        assertFalse(s3.canEnterMain)
    }
}

/*
 * Checks how ItodoApi.translate turns HTTP failures into user-facing messages. It also checks that
 * a container configured for an unreachable server reports a network ApiError. The DataStore is
 * cleared after each test, because saving the server config writes settings there.
 */
package com.evveza.itodo.data.remote

import androidx.datastore.preferences.core.edit
import com.evveza.itodo.AppContainer
import com.evveza.itodo.data.prefs.dataStore
import com.evveza.itodo.data.model.TaskScope
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.Response
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ItodoApiTest {
    @After
    fun clear() { runBlocking { RuntimeEnvironment.getApplication().dataStore.edit { it.clear() } } }

    /**
     * Builds a Retrofit HttpException from a status code and a raw response body.
     */
    private fun http(code: Int, body: String) = HttpException(Response.error<Unit>(code, body.toResponseBody()))

    @Test
    fun translateShowsUnauthorizedAndServerMessages() {
        // A 401 gets a fixed re-login message regardless of its body, and is flagged as
        // unauthorized.
        val expired = ItodoApi.translate(http(401, """{"error": "invalid token"}"""))
        assertEquals("登录已失效，请重新登录", expired.message)
        assertTrue(expired.unauthorized)
        // When the body has both "error" and "message", the "error" field is the one shown.
        assertEquals("邮箱或密码错误", ItodoApi.translate(http(422, """{"error": "邮箱或密码错误", "message": "x"}""")).message)
        // A body that is not JSON falls back to a generic message that includes the status code.
        assertEquals("请求失败（500）", ItodoApi.translate(http(500, "<html>")).message)
    }

    @Test
    fun unreachableServerReportsNetworkError() = runBlocking {
        // Binding port 0 picks a free port, and use closes the socket right away. Nothing is left
        // listening there, so the connection attempt fails.
        val port = ServerSocket(0).use { it.localPort }
        // A separate container is built here instead of the application's own one.
        val c = AppContainer(RuntimeEnvironment.getApplication())
        c.saveServerConfig("127.0.0.1:$port", "", "", "intranet")
        c.setLocalMode(false)
        // runCatching captures the failure so its type and message can be checked.
        val e = runCatching { c.services.tasks(TaskScope.INBOX) }.exceptionOrNull()
        // The network failure surfaces as an ApiError whose message starts with the network-error
        // prefix.
        assertTrue(e is ApiError && e.message!!.startsWith("网络错误："))
    }
}

/*
 * Base class for the UI tests. It launches MainActivity under Robolectric with a fixed screen
 * size, and before each test it clears stored preferences and recreates the activity. Its helpers
 * reach screens the way a user does. The wait helpers poll the semantics tree for up to 10 s,
 * idling Compose on each round. Server-backed tests start a Node process, point the container at
 * it, and rely on the @After hook to stop it.
 */
package com.evveza.itodo.ui.habits

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.evveza.itodo.ITodoApplication
import com.evveza.itodo.MainActivity
import com.evveza.itodo.data.AppServices
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import androidx.datastore.preferences.core.edit
import com.evveza.itodo.data.prefs.dataStore
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app from MainActivity, reached as a user does: 本地模式 on the login screen, then a tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Holds the Node process while a server runs, and null otherwise.
     */
    private var server: Process? = null

    val container get() = ApplicationProvider.getApplicationContext<ITodoApplication>().container

    /**
     * Runs a suspend block with AppServices as its receiver, blocking until it returns. Tests use
     * it to seed and read data synchronously.
     */
    fun <T> data(block: suspend AppServices.() -> T): T = runBlocking { container.services.block() }

    fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
        rule.waitUntil(10_000) { rule.waitForIdle(); rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

    fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }

    /** Preferences outlive a test in this JVM: start each from none, on the login screen. */
    @Before fun startSignedOut() {
        // Preferences are cleared before recreating, so the new activity starts from the login
        // screen with no stored state.
        runBlocking { container.context.dataStore.edit { it.clear() } }
        rule.activityRule.scenario.recreate()
    }

    fun enterLocalMode() {
        val local = "本地模式（不登录，数据仅存本机）"
        waitFor(hasText(local))
        rule.onNodeWithText(local).performClick()
        // The container flag confirms the mode switch, and the clickable 更多 tab then shows the
        // main screen has been built.
        waitUntil { container.localMode }
        waitFor(hasText("更多") and hasClickAction())
    }

    /** Tabs past the first four sit behind 更多. */
    fun openTab(title: String) {
        val tab = hasText(title) and hasClickAction()
        waitFor(hasText("更多") and hasClickAction())
        // The clickable 更多 is opened only when the tab is not already visible.
        if (rule.onAllNodes(tab).fetchSemanticsNodes().isEmpty()) rule.onNode(hasText("更多") and hasClickAction()).performClick()
        waitFor(tab)
        rule.onNode(tab).performClick()
        rule.waitForIdle()
    }

    /**
     * Binds an ephemeral port, then releases it and returns its number.
     */
    fun freePort() = ServerSocket(0).use { it.localPort }

    /** The server replacement (stubs/server), on [port]; stopped after the test. */
    fun startServer(port: Int) {
        // Standard error is merged into standard output, so the first line read is the first thing
        // the process prints.
        val p = ProcessBuilder("node", "stubs/server/itodo-server.js", port.toString()).redirectErrorStream(true).start()
        server = p
        // Blocks until the first line arrives, and fails unless it starts with "listening". A
        // closed stream reads as an empty line.
        check(p.inputStream.bufferedReader().readLine().orEmpty().startsWith("listening")) { "server did not start" }
    }

    /**
     * Waits for the process to exit after destroying it. This does nothing when no server was
     * started.
     */
    fun stopServer() { server?.destroy(); server?.waitFor(); server = null }

    /** Points the app at 127.0.0.1:[port] through its own settings, signed in with [token], and restarts it. */
    fun useServer(port: Int, token: String) {
        runBlocking {
            container.saveServerConfig("127.0.0.1:$port", "", "", "intranet")
            container.setLocalMode(false)
            container.setToken(token)
        }
        // Recreates after saving, so the activity starts with the new configuration, local mode
        // off, and the token.
        rule.activityRule.scenario.recreate()
    }

    fun registerOnServer(port: Int): String = runBlocking {
        container.saveServerConfig("127.0.0.1:$port", "", "", "intranet")
        container.setLocalMode(false)
        // Registers a unique email made from nanoTime. The `!!` fails the test when registration
        // returns null, and callers pass the result to useServer as the token.
        container.services.register("u${System.nanoTime()}@example.com", "secret123")!!
    }

    /**
     * Runs after every test, including ones that never started a server.
     */
    @After fun tearDown() = stopServer()
}

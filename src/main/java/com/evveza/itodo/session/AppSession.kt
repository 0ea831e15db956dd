/*
 * Holds login, local-mode and cross-screen UI flags in Compose mutable state, so composables
 * reading these properties recompose when they change. restore() runs at startup and derives the
 * flags from what the container persisted. signIn persists the token before flipping state.
 * signOut and the local-mode toggles do the same inside a coroutine on the container's scope.
 */
package com.evveza.itodo.session

import androidx.compose.runtime.mutableStateOf
import com.evveza.itodo.AppContainer
import com.evveza.itodo.data.model.User
import kotlinx.coroutines.launch

/**
 * 登录态 + 跨屏导航请求状态：
 *  - 登录态：本次内存 + token 持久化（刷新不丢登录）
 *  - 本地模式、快速添加、专注会话、当前用户
 */
class AppSession(private val container: AppContainer) {

    /**
     * Getters read backing state declared further down. That works because they are evaluated only
     * when called, after construction.
     */
    val isAuthenticated: Boolean
        get() = authenticatedState.value

    val isInLocalMode: Boolean
        get() = localModeState.value

    var isShowingQuickAdd: Boolean
        get() = quickAddState.value
        set(value) {
            quickAddState.value = value
        }

    var creationRequestID: Int
        get() = creationRequestIDState.value
        set(value) {
            creationRequestIDState.value = value
        }

    var isFocusSessionActive: Boolean
        get() = focusSessionActiveState.value
        set(value) {
            focusSessionActiveState.value = value
        }

    var currentUser: User?
        get() = currentUserState.value
        set(value) {
            currentUserState.value = value
        }

    private val authenticatedState = mutableStateOf(false)
    private val localModeState = mutableStateOf(false)
    private val quickAddState = mutableStateOf(false)
    private val creationRequestIDState = mutableStateOf(0)
    private val focusSessionActiveState = mutableStateOf(false)
    private val currentUserState = mutableStateOf<User?>(null)

    /** 启动时从持久化恢复登录态 + 本地模式标记；返回时两者已就绪，可据此选首屏 */
    suspend fun restore() {
        container.restoreSession()
        // A blank or missing token counts as signed out.
        authenticatedState.value = !container.token.isNullOrBlank()
        localModeState.value = container.localMode
        // The user fetch is skipped in local mode. A failed fetch keeps the previous
        // currentUser. It runs in the background, so the first screen never waits on the network.
        if (authenticatedState.value && !localModeState.value) {
            // Launched on the app scope, so restore() returns without waiting for the network.
            container.appScope.launch {
                // 顺手拉一次当前用户；失败则保持原值
                runCatching { container.services.me() }.onSuccess { currentUser = it }
            }
        }
    }

    /**
     * Either a token or local mode is enough to leave the entry screens.
     */
    val canEnterMain: Boolean
        get() = isAuthenticated || isInLocalMode

    /** 登录/注册成功：token 先持久化（重启不丢登录），再切换登录态。空 token 视为未登录。 */
    suspend fun signIn(token: String?) {
        container.setToken(token)
        // The state flips only after setToken has returned. An empty token leaves the session
        // signed out even though it was stored.
        authenticatedState.value = !token.isNullOrBlank()
        quickAddState.value = false
    }

    fun signOut() {
        // signOut returns immediately. isAuthenticated stays true until the coroutine has cleared
        // the stored token.
        container.appScope.launch {
            container.setToken(null)
            authenticatedState.value = false
            currentUser = null
            quickAddState.value = false
        }
    }

    fun enterLocalMode() {
        // As with signOut, localModeState changes only after the flag is persisted, so a read
        // right after the call may still see the old value.
        container.appScope.launch {
            container.setLocalMode(true)
            localModeState.value = true
            quickAddState.value = false
        }
    }

    fun exitLocalMode() {
        container.appScope.launch {
            container.setLocalMode(false)
            localModeState.value = false
            quickAddState.value = false
        }
    }
}

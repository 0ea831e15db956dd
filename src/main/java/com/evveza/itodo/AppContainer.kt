/*
 * Builds and holds the app-wide dependencies: preference storage, a Room database with its
 * repository, a services object, and a long-lived IO coroutine scope. The baseUrl, token and
 * localMode fields start with defaults and take stored values only once restoreSession runs; after
 * that, each setter writes to prefs and updates its field. services receives lambdas rather than
 * values, so it reads the current api client and localMode on each use without being rebuilt. The
 * api getter rebuilds the Retrofit client only when baseUrl differs from the cached one, and it
 * passes a lambda that reads token when called, so a token change needs no rebuild.
 */
package com.evveza.itodo

import android.app.Application
import android.content.Context
import androidx.room.Room
import com.evveza.itodo.data.AppServices
import com.evveza.itodo.data.local.LocalDatabase
import com.evveza.itodo.data.local.LocalRepository
import com.evveza.itodo.data.prefs.AppPrefs
import com.evveza.itodo.data.remote.ItodoApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 手写依赖注入容器：持有 Retrofit 实例缓存、AppServices（业务边界）与偏好存储。
 * 挂在 Application 上，Activity 重建不影响。
 *
 * 本地模式（数据存本机、关闭网络同步）由 [localMode] 控制：开启后 [services] 切换到
 * Room 仓库。
 */
class AppContainer(private val app: Application) {

    @Volatile
    var baseUrl: String = AppPrefs.DEFAULT_BASE_URL
        private set

    @Volatile
    var token: String? = null
        private set

    /** 本地模式标志：true 时 services 改路由到 Room 仓库。 */
    @Volatile
    var localMode: Boolean = false
        private set

    val context: Context
        get() = app

    val prefs = AppPrefs(app)

    /**
     * With destructive fallback, a schema version change that has no migration drops and recreates
     * the tables, so local-mode data is lost.
     */
    val db: LocalDatabase =
        Room.databaseBuilder(app, LocalDatabase::class.java, "itodo.db")
            .fallbackToDestructiveMigration()
            .build()

    /** 本地模式数据层。 */
    val localRepository = LocalRepository(db)

    /** 全局 AppServices：UI 从此获取业务边界。按 localMode 路由到 Api 或 Local 仓库。 */
    val services: AppServices =
        AppServices(
            apiProvider = { api },
            local = localRepository,
            usesLocalData = { localMode },
        )

    // 进程级 Application scope：用于绑在 App 存活期的 fire-and-forget 副作用。
    // 不归任何屏管 → Activity 重建不取消、ViewModel.onCleared 不误杀。
    // SupervisorJob：子任务失败不传染；永不 cancel，随进程结束。
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 缓存 Retrofit，只有 baseUrl 变化时才重建，避免每次访问都新建客户端
    private var cachedApi: Pair<String, ItodoApi>? = null
    /**
     * Guards both the read and the replacement of cachedApi, so two threads never build separate
     * clients for the same url.
     */
    private val apiLock = Any()

    /**
     * Example: the cache holds url A and setBaseUrl changes it to B, so the next access builds a
     * client for B and replaces the cache; later accesses while the url is still B return that
     * same instance.
     */
    val api: ItodoApi
        get() = synchronized(apiLock) {
            val cached = cachedApi
            if (cached != null && cached.first == baseUrl) {
                cached.second
            } else {
                val new = ItodoApi.create(baseUrl) { token }
                cachedApi = baseUrl to new
                new
            }
        }

    /** 启动时从 DataStore 恢复持久化数据 */
    suspend fun restoreSession() {
        // Until this finishes, api uses the default url and a null token, and services routes as
        // if localMode were false.
        baseUrl = prefs.loadBaseUrl()
        token = prefs.loadToken()
        localMode = prefs.loadLocalMode()
    }

    suspend fun setBaseUrl(url: String?) {
        prefs.setBaseUrl(url)
        baseUrl = prefs.loadBaseUrl()  // 使用规范化后的值
    }

    suspend fun setToken(value: String?) {
        // The field is updated before the write, so if the prefs write fails, memory holds the new
        // token but storage does not.
        token = value
        prefs.setToken(value)
    }

    suspend fun setLocalMode(enabled: Boolean) {
        localMode = enabled
        prefs.setLocalMode(enabled)
    }

    /** 应用服务器设置：同时下发内网/云端/自定义地址；返回 applyServerConfig 的结果 */
    suspend fun saveServerConfig(
        intranet: String?,
        cloud: String?,
        custom: String?,
        enabledType: String,
    ): String {
        // The result of applyServerConfig is returned unchanged, and baseUrl is then reloaded from
        // prefs rather than taken from the arguments.
        val url = prefs.applyServerConfig(intranet, cloud, custom, enabledType)
        baseUrl = prefs.loadBaseUrl()  // 使用规范化后的值
        return url
    }
}

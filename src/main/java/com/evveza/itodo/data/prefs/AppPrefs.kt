/*
 * Persists app settings in one Preferences DataStore and exposes them as live flows plus one-shot
 * suspend reads and writes. Each read takes the first snapshot of the store's data and falls back
 * to a default when the key is absent. Writes run as DataStore edit transactions, most of them
 * handed to edit helpers. Server addresses pass through normalized before they are stored or used
 * as the API base URL. applyServerConfig checks the three addresses and the chosen type, then
 * writes them together with the base URL in a single edit. Minute counts and the button offset are
 * kept as strings and parsed back on read.
 */
package com.evveza.itodo.data.prefs

import android.content.Context
import android.net.Uri
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * A top-level delegate on Context means every AppPrefs instance shares one store for this file,
 * since DataStore does not allow two active instances on the same file.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "itodo_prefs")

/**
 * 应用设置，用 Preferences DataStore 持久化。
 */
class AppPrefs(private val context: Context) {
    // These key names are what is written to disk, so renaming one leaves values saved under the
    // old name unreadable. Minute counts use string keys and are parsed with toIntOrNull when
    // read.
    internal object Keys {
        val API_BASE_URL = stringPreferencesKey("api_base_url")
        // 服务后端地址（ServerConfig）：intranet=内网 / cloud=云 / public=公网。
        val SERVER_INTRANET = stringPreferencesKey("server.intranet")
        val SERVER_CLOUD = stringPreferencesKey("server.cloud")
        val SERVER_PUBLIC = stringPreferencesKey("server.public")
        // 「登录使用」选中的 enabledType：当前登录用哪个后端。
        val SERVER_ENABLED_TYPE = stringPreferencesKey("server.enabled_type")
        val AUTH_TOKEN = stringPreferencesKey("itodo_auth_token")
        val LOCAL_MODE = booleanPreferencesKey("itodo_local_mode")
        val MENU_TAB_ORDER = stringPreferencesKey("menu.tabOrder")
        val TASK_NOTIFICATIONS = booleanPreferencesKey("task.notifications.enabled")
        val QUICK_ADD_LAST_LIST = stringPreferencesKey("quickadd.last_list_id")
        val POMODORO_WORK_MIN = stringPreferencesKey("focus.work_minutes")
        val POMODORO_BREAK_MIN = stringPreferencesKey("focus.break_minutes")
        val DEFAULT_LIST_ID = stringPreferencesKey("task.default_list_id")
        val EISENHOWER_GRID = booleanPreferencesKey("eisenhower.useGridStyle")
        val EISENHOWER_QUADRANT_ORDER = stringPreferencesKey("eisenhower.quadrantOrder")
        val FOCUS_DEFAULT_MIN = stringPreferencesKey("focus.default_minutes")
        val FOCUS_DEFAULT_COUNT_UP = booleanPreferencesKey("focus.default_count_up")
        val FOCUS_RECORDS = stringPreferencesKey("itodo_focus_records")
        val ANNIVERSARY_SORT = stringPreferencesKey("anniversary.sortMode")
        val TASK_LIST_SORT = stringPreferencesKey("taskList.sortOption")
        val FAB_OFFSET = stringPreferencesKey("fab.offset")
        val APPEARANCE = stringPreferencesKey("appearance.mode")
        val FOCUS_NOTIFICATIONS = booleanPreferencesKey("focus.notifications.enabled")
        val CALENDAR_MONTH_LIST = booleanPreferencesKey("calendar.monthListStyle")
        val CALENDAR_WEEK_GRID = booleanPreferencesKey("calendar.weekGridStyle")
    }

    /** 「服务后端地址」——三个通道；登录使用哪个取决于 enabledType。 */
    data class ServerConfig(
        val intranet: String = "",
        val cloud: String = "",
        val public: String = "",
        val enabledType: String = EnabledTypes.INTRANET,
    ) {
        /**
         * Blank or whitespace-only addresses count as unset here.
         */
        val hasAny: Boolean get() = intranet.isNotBlank() || cloud.isNotBlank() || public.isNotBlank()
    }

    // These strings are persisted under SERVER_ENABLED_TYPE. ALL is the list that loadServerConfig
    // and applyServerConfig use to validate a type.
    object EnabledTypes {
        const val INTRANET = "intranet"
        const val CLOUD = "cloud"
        const val PUBLIC = "public"
        val ALL = listOf(INTRANET, CLOUD, PUBLIC)
    }

    val localModeFlow: Flow<Boolean> = LocalModeFlow(context.dataStore.data)

    // Each of these flows re-emits on every change to the store and substitutes its default when
    // the key has never been written.
    val menuOrderFlow: Flow<String> =
        context.dataStore.data.map { it[Keys.MENU_TAB_ORDER] ?: DEFAULT_MENU_ORDER }

    val taskNotificationsFlow: Flow<Boolean> =
        context.dataStore.data.map { it[Keys.TASK_NOTIFICATIONS] ?: true }

    val appearanceFlow: Flow<String> =
        context.dataStore.data.map { it[Keys.APPEARANCE] ?: Appearance.SYSTEM }

    val focusNotificationsFlow: Flow<Boolean> =
        context.dataStore.data.map { it[Keys.FOCUS_NOTIFICATIONS] ?: true }

    val calendarMonthListFlow: Flow<Boolean> =
        context.dataStore.data.map { it[Keys.CALENDAR_MONTH_LIST] ?: false }

    val calendarWeekGridFlow: Flow<Boolean> =
        context.dataStore.data.map { it[Keys.CALENDAR_WEEK_GRID] ?: false }

    // The stored value is normalized again on every read. A value that already ends in /api comes
    // back unchanged, and an unset key yields the default host with /api appended.
    suspend fun loadBaseUrl(): String =
        context.dataStore.data.first()[Keys.API_BASE_URL]
            ?.normalized()
            ?: "$DEFAULT_BASE_URL/api"

    suspend fun loadToken(): String? =
        context.dataStore.data.first()[Keys.AUTH_TOKEN]

    suspend fun loadLocalMode(): Boolean =
        context.dataStore.data.first()[Keys.LOCAL_MODE] ?: false

    suspend fun loadMenuOrder(): String =
        context.dataStore.data.first()[Keys.MENU_TAB_ORDER]
            ?: DEFAULT_MENU_ORDER

    suspend fun loadTaskNotifications(): Boolean =
        context.dataStore.data.first()[Keys.TASK_NOTIFICATIONS] ?: true

    // A null or blank value stores DEFAULT_BASE_URL as it is, without passing it through
    // normalized.
    suspend fun setBaseUrl(value: String?) {
        context.dataStore.edit { it.setBaseUrlEdit(value.normalized() ?: DEFAULT_BASE_URL) }
    }

    suspend fun setToken(value: String?) {
        context.dataStore.edit(SetTokenEdit(value))
    }

    suspend fun setLocalMode(enabled: Boolean) {
        context.dataStore.edit(SetLocalModeEdit(enabled))
    }

    suspend fun setMenuOrder(value: String) {
        context.dataStore.edit(SetMenuOrderEdit(value))
    }

    suspend fun setTaskNotifications(enabled: Boolean) {
        context.dataStore.edit(SetTaskNotificationsEdit(enabled))
    }

    suspend fun setQuickAddLastList(id: String?) {
        context.dataStore.edit(SetQuickAddLastListEdit(id))
    }

    suspend fun quickAddLastList(): String? =
        context.dataStore.data.first()[Keys.QUICK_ADD_LAST_LIST]

    /** 番茄：专注/休息时长（分钟）。 */
    suspend fun setPomodoro(workMin: Int, breakMin: Int) {
        context.dataStore.edit(SetPomodoroEdit(workMin, breakMin))
    }

    // Both values come from the same snapshot, so the pair is consistent. A missing or non-numeric
    // entry falls back to 25 or 5, so the string "abc" for work gives 25 to 5.
    suspend fun pomodoroMinutes(): Pair<Int, Int> {
        val p = context.dataStore.data.first()
        val work = p[Keys.POMODORO_WORK_MIN]?.toIntOrNull() ?: 25
        val brk = p[Keys.POMODORO_BREAK_MIN]?.toIntOrNull() ?: 5
        return work to brk
    }

    /** 默认任务清单。 */
    suspend fun setDefaultListId(id: String?) {
        context.dataStore.edit { it.setDefaultListIdEdit(id) }
    }

    suspend fun defaultListId(): String? =
        context.dataStore.data.first()[Keys.DEFAULT_LIST_ID]

    suspend fun loadEisenhowerGrid(): Boolean {
        return context.dataStore.data.first()[Keys.EISENHOWER_GRID] ?: false
    }

    suspend fun setEisenhowerGrid(value: Boolean) {
        context.dataStore.edit { it.setEisenhowerGridEdit(value) }
    }

    suspend fun loadQuadrantOrder(): String? {
        return context.dataStore.data.first()[Keys.EISENHOWER_QUADRANT_ORDER]
    }

    suspend fun setQuadrantOrder(value: String) {
        context.dataStore.edit(SetQuadrantOrderEdit(value))
    }

    // 专注默认时长（分钟）
    suspend fun loadFocusDefaultMinutes(): Int {
        return context.dataStore.data.first()[Keys.FOCUS_DEFAULT_MIN]?.toIntOrNull() ?: 25
    }

    suspend fun setFocusDefaultMinutes(value: Int) {
        context.dataStore.edit(SetFocusDefaultMinutesEdit(value))
    }

    // 专注默认是否正计时
    suspend fun loadFocusDefaultCountUp(): Boolean {
        return context.dataStore.data.first()[Keys.FOCUS_DEFAULT_COUNT_UP] ?: false
    }

    suspend fun setFocusDefaultCountUp(value: Boolean) {
        context.dataStore.edit { it.setFocusDefaultCountUpEdit(value) }
    }

    // 专注记录（JSON，键 itodo_focus_records）
    fun loadFocusRecords(): String? {
        // runBlocking suspends nothing and blocks the calling thread until the first snapshot
        // arrives. This lets callers that are not coroutines use these two methods.
        return runBlocking {
            context.dataStore.data.first()[Keys.FOCUS_RECORDS]
        }
    }

    fun saveFocusRecords(json: String) {
        runBlocking {
            context.dataStore.edit { it.saveFocusRecordsEdit(json) }
        }
    }

    // 纪念日排序方式
    suspend fun loadAnniversarySort(): String {
        return context.dataStore.data.first()[Keys.ANNIVERSARY_SORT] ?: "daysAsc"
    }

    suspend fun setAnniversarySort(value: String) {
        context.dataStore.edit { it.setAnniversarySortEdit(value) }
    }

    // 任务列表排序方式
    suspend fun loadTaskListSort(): String {
        return context.dataStore.data.first()[Keys.TASK_LIST_SORT] ?: "default"
    }

    suspend fun setTaskListSort(value: String) {
        context.dataStore.edit(SetTaskListSortEdit(value))
    }

    // 浮动按钮的自定义偏移，存为 "x,y"
    suspend fun setFabOffset(x: Float, y: Float) {
        context.dataStore.edit { it.setFabOffsetEdit(x, y) }
    }

    // Example: "12.5,-3" gives 12.5 to -3.0. Anything after the second comma is ignored. A missing
    // or unparseable half returns null rather than a partial offset.
    suspend fun fabOffset(): Pair<Float, Float>? {
        val v = context.dataStore.data.first()[Keys.FAB_OFFSET] ?: return null
        val parts = v.split(",")
        val x = parts.getOrNull(0)?.toFloatOrNull()
        val y = parts.getOrNull(1)?.toFloatOrNull()
        if (x == null || y == null) return null
        return x to y
    }

    // Reusing the flow keeps the system default in one place.
    suspend fun loadAppearance(): String = appearanceFlow.first()

    suspend fun setAppearance(value: String) {
        context.dataStore.edit { it.setAppearanceEdit(value) }
    }

    suspend fun setFocusNotifications(enabled: Boolean) {
        context.dataStore.edit(SetFocusNotificationsEdit(enabled))
    }

    suspend fun setCalendarMonthList(value: Boolean) {
        context.dataStore.edit { it.setCalendarMonthListEdit(value) }
    }

    suspend fun setCalendarWeekGrid(value: Boolean) {
        context.dataStore.edit { it.setCalendarWeekGridEdit(value) }
    }

    /**
     * 规范化地址：去空白与尾部斜杠、补协议；云端只补 /api，
     * 其余在既无端口又无 /app/ 时先补 /app/pritime 再补 /api。空串返回 null。
     */
    fun String?.normalized(cloud: Boolean = false): String? {
        // Null, empty and whitespace-only input all return null, which callers treat as "not
        // filled".
        var value = this?.trim() ?: ""
        if (value.isEmpty()) return null
        // Trailing slashes are stripped first so the later endsWith("/api") checks and suffix
        // appends do not produce a double slash.
        while (value.endsWith("/")) {
            value = value.dropLast(1)
        }
        // The scheme test ignores case. Cloud addresses, and addresses containing the marker host,
        // get https; everything else gets http.
        if (!value.lowercase().startsWith("http://") && !value.lowercase().startsWith("https://")) {
            value = (if (cloud || value.lowercase().contains("fnos.net")) "https://" else "http://") + value
        }
        if (cloud) {
            if (!value.lowercase().endsWith("/api")) value += "/api"
            return value
        }
        val marker = "//fnos.net/"
        val index = value.indexOf(marker)
        if (index >= 0) {
            val rest = value.substring(index + marker.length)
            val slash = rest.indexOf('/')
            // slash > 0 requires a non-empty segment followed by a slash. With no slash after the
            // segment, the address is left as it is.
            if (slash > 0) {
                val subdomain = rest.substring(0, slash)
                val path = rest.substring(slash + 1)
                value = "https://$subdomain.fnos.net/$path"
            }
        }
        if (!value.lowercase().endsWith("/api")) {
            val parsed = Uri.parse(value)
            val hasAppPath = value.lowercase().contains("/app/")
            val hasPort = parsed.port > 0
            if (!hasAppPath && !hasPort) {
                value += "/app/pritime"
            }
            value += "/api"
        }
        return value
    }

    companion object {
        const val DEFAULT_BASE_URL = "http://192.168.2.178:3000"
        // 未存过偏好时的默认菜单顺序。
        const val DEFAULT_MENU_ORDER = "tasks,calendar,eisenhower,focus,habits,timetable,stats,anniversary,settings"
    }

    // ─── 服务后端地址 ──────────────────────────────────────────────

    /** 读取服务后端地址 + 「登录使用」类型。未存过时全空、默认 intranet。 */
    suspend fun loadServerConfig(): ServerConfig {
        // All four keys come from one snapshot. An unset address reads as "", and an unset type
        // reads as "" so that the fallback below applies.
        val p = context.dataStore.data.first()
        val raw = ServerConfig(
            intranet = p[Keys.SERVER_INTRANET] ?: "",
            cloud = p[Keys.SERVER_CLOUD] ?: "",
            public = p[Keys.SERVER_PUBLIC] ?: "",
            enabledType = p[Keys.SERVER_ENABLED_TYPE] ?: "",
        )
        // enabledType 若未设/非法则按「有啥用啥」兜底：内网 > 云 > 公网。
        val et = if (raw.enabledType in EnabledTypes.ALL) {
            raw.enabledType
        } else {
            // Example: a stored type of "" with a blank intranet address and a filled cloud
            // address resolves to CLOUD. With every address blank, the type still resolves to
            // INTRANET, which matches the data class default.
            when {
                raw.intranet.isNotBlank() -> EnabledTypes.INTRANET
                raw.cloud.isNotBlank() -> EnabledTypes.CLOUD
                raw.public.isNotBlank() -> EnabledTypes.PUBLIC
                else -> EnabledTypes.INTRANET
            }
        }
        return raw.copy(enabledType = et)
    }

    /**
     * 持久化服务后端地址与「登录使用」类型，并更新当前生效的 API 地址。
     *
     * @throws IllegalStateException enabledType 非法、地址全空、或「登录使用」对应的地址为空时。
     * @return 新生效的 baseUrl。
     */
    suspend fun applyServerConfig(
        intranetRaw: String?,
        cloudRaw: String?,
        publicRaw: String?,
        enabledType: String,
    ): String {
        // Checks run in this order, so an invalid type is reported before empty addresses. Both
        // check and error throw IllegalStateException, and nothing is written when any of them
        // fails.
        check(enabledType in EnabledTypes.ALL) { "「登录使用」类型无效" }
        // Blank raw input normalizes to null, so whitespace-only fields count as unfilled. Only
        // the cloud address uses the cloud rules.
        val intranet = intranetRaw?.normalized()
        val cloud = cloudRaw?.normalized(cloud = true)
        val pub = publicRaw?.normalized()
        // This also guarantees that filled below is non-empty, so filled.first() cannot throw.
        check(intranet != null || cloud != null || pub != null) { "请至少填写一个地址" }
        // This only confirms that the selected type has an address. The returned base URL is
        // chosen separately below and can belong to a different type.
        val effective = when (enabledType) {
            EnabledTypes.INTRANET -> intranet
            EnabledTypes.CLOUD -> cloud
            EnabledTypes.PUBLIC -> pub
            else -> null
        } ?: error("「登录使用」选中的服务后端尚未填写地址")

        // 当前 baseUrl 命中任一非空地址就保留，否则取第一个非空地址。
        val currentBase = loadBaseUrl()
        // The order intranet, cloud, public decides the fallback base URL when the current one
        // matches none of them.
        val filled = listOfNotNull(intranet, cloud, pub)
        // Example: if the current base equals the normalized cloud address and intranet is also
        // filled, the cloud address is kept even when enabledType is INTRANET.
        val baseToKeep = filled.firstOrNull { it.equals(currentBase, ignoreCase = true) } ?: filled.first()

        // The addresses, the type and the base URL are written in one edit, so readers never see
        // the new addresses paired with the old base URL.
        context.dataStore.edit { it.applyServerConfigEdit(intranet, cloud, pub, enabledType, baseToKeep) }
        return baseToKeep
    }

    /** 取当前「登录使用」选中类型对应的已规范化地址（未填返回 null）。 */
    suspend fun resolveEnabledAddress(
        intranetRaw: String?,
        cloudRaw: String?,
        publicRaw: String?,
        enabledType: String,
    ): String? = when (enabledType) {
        // Applies the same normalization as applyServerConfig but stores nothing. An unrecognized
        // type falls back to the intranet address.
        EnabledTypes.INTRANET -> intranetRaw?.normalized()
        EnabledTypes.CLOUD -> cloudRaw?.normalized(cloud = true)
        EnabledTypes.PUBLIC -> publicRaw?.normalized()
        else -> intranetRaw?.normalized()
    }

    object Appearance {
        const val SYSTEM = "system"
        const val LIGHT = "light"
        const val DARK = "dark"
    }
}

package com.evveza.itodo.data

import com.evveza.itodo.data.remote.ApiError
import com.evveza.itodo.data.remote.ItodoApi

/**
 * 仓库 / 缓存层共用的轻量小工具：
 * 错误映射复用 [ItodoApi.translate]，「本地模式不支持」提示集中于此。
 */
internal fun translate(e: Throwable): ApiError = ItodoApi.translate(e)

/** 「本地模式不支持」统一提示 */
internal fun localModeUnsupported(feature: String): ApiError =
    ApiError.server("本地模式不支持「$feature」，该功能需要连接服务器。")

/*
 * Defines one exception type whose companion factories fix the message for each failure kind; only
 * unauthorized() sets the flag that marks an expired login.
 */
package com.evveza.itodo.data.remote

/** App-facing error with a user-presentable Chinese message. */
class ApiError(message: String, val unauthorized: Boolean = false) : Exception(message) {
    companion object {
        fun invalidURL() = ApiError("服务器地址无效")
        fun unauthorized() = ApiError("登录已失效，请重新登录", unauthorized = true)
        fun server(message: String) = ApiError(message)
        fun network(cause: Throwable) = ApiError("网络错误：${cause.message ?: cause.javaClass.simpleName}")
    }
}

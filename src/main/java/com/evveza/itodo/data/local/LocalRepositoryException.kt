/*
 * Local data error whose factories append a Chinese "does not exist" or "already exists" suffix to
 * the given item name.
 */
package com.evveza.itodo.data.local

class LocalRepositoryException(message: String) : Exception(message) {
    companion object {
        fun notFound(what: String) = LocalRepositoryException("${what}不存在")
        fun duplicated(what: String) = LocalRepositoryException("${what}已存在")
    }
}

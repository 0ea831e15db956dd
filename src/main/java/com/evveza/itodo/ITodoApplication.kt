/*
 * Creates the single AppContainer in onCreate, so container is only usable after Application
 * startup.
 */
package com.evveza.itodo

import android.app.Application

/**
 * Application：持有依赖容器。
 */
class ITodoApplication : Application() {

    /** 全局依赖容器 */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}

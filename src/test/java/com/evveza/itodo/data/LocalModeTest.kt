package com.evveza.itodo.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.evveza.itodo.data.local.LocalDatabase
import com.evveza.itodo.data.local.LocalRepository
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** AppServices in local mode over a real Room database, as the screens reach it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
abstract class LocalModeTest {
    protected lateinit var db: LocalDatabase
    protected lateinit var local: LocalRepository
    protected lateinit var services: AppServices

    @Before
    fun openDatabase() {
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), LocalDatabase::class.java).build()
        local = LocalRepository(db)
        services = AppServices({ error("本地模式不应访问服务器") }, local, usesLocalData = { true })
    }

    @After
    fun closeDatabase() = db.close()
}

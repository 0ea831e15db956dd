/*
 * Base class for the local-mode tests. Before each test it takes the application's own
 * AppContainer, switches it to local mode, and stores the container's LocalRepository and
 * AppServices in fields for subclasses. After each test it closes the container's Room database.
 * The fields are read only after setLocalMode(true) has run, in the order the screens would reach
 * them.
 */
package com.evveza.itodo.data

import androidx.test.core.app.ApplicationProvider
import com.evveza.itodo.AppContainer
import com.evveza.itodo.ITodoApplication
import com.evveza.itodo.data.local.LocalRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own container switched to local mode: AppServices over its Room database, as the screens reach it. */
@RunWith(RobolectricTestRunner::class)
abstract class LocalModeTest {
    protected lateinit var container: AppContainer
    protected lateinit var local: LocalRepository
    protected lateinit var services: AppServices

    @Before
    fun enterLocalMode() = runBlocking {
        // Robolectric creates a new Application for each test, so each test reads the container of
        // its own instance.
        container = ApplicationProvider.getApplicationContext<ITodoApplication>().container
        container.setLocalMode(true)
        local = container.localRepository
        services = container.services
    }

    @After
    fun closeDatabase() = container.db.close()
}

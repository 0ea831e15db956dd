/*
 * Imports the bundled sample backup through SampleImporter into local mode. It checks the import
 * counters and the stored counts after a first merge, a repeated merge, and an overwrite. It then
 * checks that clearLocalData empties everything and reports its message. A second test checks that
 * a JSON object without backup content is rejected with an error and creates nothing.
 */
package com.evveza.itodo.data

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.evveza.itodo.backup.ImportMode
import com.evveza.itodo.backup.SampleImporter
import com.evveza.itodo.ui.settings.clearLocalData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SampleImportTest : LocalModeTest() {

    /**
     * Returns active tasks, task lists and tags, in that order.
     */
    private suspend fun counts() = listOf(services.activeTasks().size, services.taskLists().size, services.tags().size)

    @Test
    fun mergeTwiceOverwriteThenClear() = runBlocking {
        // The !! fails the test at once if the sample cannot be read.
        val sample = SampleImporter.readSampleData(ApplicationProvider.getApplicationContext())!!
        val first = SampleImporter.importBackupData(services, sample, ImportMode.MERGE)
        // The first merge imports all 4 tasks and creates 2 lists and 2 tags.
        assertEquals(listOf(4, 0, 2, 2), listOf(first.imported, first.skipped, first.createdLists, first.createdTags))
        assertEquals(listOf(4, 2, 2), counts())
        assertEquals(listOf("💼", "🏠"), services.taskLists().map { it.icon })

        // Merging the same data again skips all 4 tasks and creates nothing, so a merge matches
        // incoming items against existing ones.
        val again = SampleImporter.importBackupData(services, sample, ImportMode.MERGE)
        assertEquals(listOf(0, 4, 0, 0), listOf(again.imported, again.skipped, again.createdLists, again.createdTags))
        assertEquals(listOf(4, 2, 2), counts())

        // The overwrite reports 4 imported, and the stored counts stay at 4, 2, 2 rather than
        // doubling, so the earlier data is replaced.
        val overwrite = SampleImporter.importBackupData(services, sample, ImportMode.OVERWRITE)
        assertEquals(listOf(4, 2, 2), listOf(overwrite.imported, overwrite.createdLists, overwrite.createdTags))
        assertEquals(listOf(4, 2, 2), counts())

        // clearLocalData reports its result by writing to a MutableState, which is read back here.
        val message = mutableStateOf<String?>(null)
        clearLocalData(container, message)
        assertEquals("已清除本地数据", message.value)
        assertEquals(listOf(0, 0, 0), counts())
    }

    @Test
    fun emptyBackupIsRejected() = runBlocking {
        // "{}" is valid JSON but not a backup. Even in overwrite mode it yields one error and
        // stores nothing.
        val result = SampleImporter.importBackupData(services, "{}", ImportMode.OVERWRITE)
        assertEquals(listOf("无法解析备份：内容不是有效的 iTodo 备份"), result.errors)
        assertEquals(listOf(0, 0, 0), counts())
    }
}

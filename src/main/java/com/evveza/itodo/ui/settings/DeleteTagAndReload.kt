/*
 * Deletes a tag by id through container.services, then reloads lists and tags.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.runtime.MutableState
import com.evveza.itodo.AppContainer
import com.evveza.itodo.data.model.Tag
import com.evveza.itodo.data.model.TaskList
import kotlinx.coroutines.CoroutineScope

private suspend fun deleteTagAndReload(
    container: AppContainer,
    tag: Tag,
    scope: CoroutineScope,
    isLists: Boolean,
    lists: MutableState<List<TaskList>>,
    tags: MutableState<List<Tag>>,
    errorMessage: MutableState<String?>,
) {
    // An exception from the deletion or from reload sets errorMessage to its message, or to "删除失败"
    // if it has none.
    try {
        container.services.deleteTag(tag.id)
        reload(scope, isLists, container, lists, tags, errorMessage)
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "删除失败"
    }
}

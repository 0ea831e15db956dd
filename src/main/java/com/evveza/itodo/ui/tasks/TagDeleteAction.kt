/*
 * Click handler that, when invoked, stores its tag in deleteTarget to mark it for deletion.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.runtime.MutableState
import com.evveza.itodo.data.model.Tag

private class TagDeleteAction(private val tag: Tag, private val deleteTarget: MutableState<Tag?>) : () -> Unit {
    override fun invoke() { deleteTarget.value = tag }
}

package com.evveza.itodo.ui.tasks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.evveza.itodo.vm.TaskStore

/**
 * Wraps EmptyState so it can be emitted as a lazy list item.
 */
@Composable
private fun LazyItemScope.EmptyStateItem(store: TaskStore) {
    EmptyState(store)
}

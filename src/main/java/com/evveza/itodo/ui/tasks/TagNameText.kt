package com.evveza.itodo.ui.tasks

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.sp

import com.evveza.itodo.data.model.Tag
import com.evveza.itodo.ui.theme.Ink

class TagNameText(
    private val tag: Tag,
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Prefixed with '#', so a tag named work reads #work; an empty name leaves '#'.
        val text = "#${tag.name}"
        Text(text, color = Ink, fontSize = 16.sp)
    }
}

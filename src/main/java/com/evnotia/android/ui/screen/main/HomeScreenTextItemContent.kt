/*
 * Draws one entry of a lazy list as a dimmed, small monospace text line, reading the entry by
 * index from the list given at construction.
 */
package com.evnotia.android.ui.screen.main

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnotia.android.ui.theme.TextPrimary

/** Draws the text line at an index of [items] in a small monospace font. */
internal class HomeScreenTextItemContent(
    private val items: List<Any?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry is not a String, so every entry of items must be a String.
        val line = items[index] as String
        // Alpha 0.85 dims the primary color slightly, and the 1dp vertical padding keeps the lines
        // tightly stacked.
        Text(
            text = line,
            modifier = Modifier.padding(vertical = 1.dp),
            color = TextPrimary.copy(alpha = 0.85f),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}

package com.evnotia.android.ui.screen.main

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.evnotia.android.data.remote.model.SisGame

/** Draws the game at an index of [items] as a grid card; clicking it toggles the game. */
internal class GamesSectionGridItemContent(
    private val items: List<Any?>,
    private val onToggleGame: (SisGame) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Unchecked cast: any entry that is not a SisGame fails at composition time with a cast
        // exception.
        val game = item as SisGame
        // The click lambda captures this game, so onToggleGame receives the item shown, not a
        // later list entry.
        GameCard(
            game = game,
            isSelected = game.isOptimized,
            onClick = { onToggleGame(game) },
        )
    }
}

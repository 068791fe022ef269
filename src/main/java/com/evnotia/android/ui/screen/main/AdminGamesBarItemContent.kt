package com.evnotia.android.ui.screen.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.evnotia.android.data.remote.model.SisGame

/** Draws the game at an index of [items] as a small card; clicking it toggles the game. */
internal class AdminGamesBarItemContent(
    private val items: List<Any?>,
    private val onToggleGame: (SisGame) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Unchecked cast: a non-SisGame or null entry throws ClassCastException or
        // NullPointerException here during composition.
        val game = item as SisGame
        // Selection reflects isOptimized on the captured game; the card changes only once items
        // holds an updated game.
        GameCardSmall(
            game = game,
            isSelected = game.isOptimized,
            onClick = { onToggleGame(game) },
        )
    }
}

/*
 * Sorts games by isOptimized in descending order, so optimized games come first.
 */
package com.evnotia.android.ui.screen.main

import com.evnotia.android.data.remote.model.SisGame
import kotlin.comparisons.compareValues

private class OptimizedFirstComparator : Comparator<SisGame> {
    override fun compare(a: SisGame, b: SisGame): Int =
        compareValues(b.isOptimized, a.isOptimized)
}

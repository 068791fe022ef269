/*
 * Sorts relays by ascending pingMs, and compareValues puts any null ping ahead of numbers.
 */
package com.evnotia.android.ui.screen.main

import com.evnotia.android.data.remote.model.RelayResumed
import kotlin.comparisons.compareValues

private class PingMsComparator : Comparator<RelayResumed> {
    override fun compare(a: RelayResumed, b: RelayResumed): Int =
        compareValues(a.pingMs, b.pingMs)
}

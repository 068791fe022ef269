/*
 * Measures ping without the tunnel, stores it even when null, and logs only non-null values.
 */
package com.evnotia.android.ui.screen.main

internal suspend fun HomeViewModel.measureAndLogBaseline() {
    val baseline = measureBaselinePing()
    sessionCollector.setBaselinePing(baseline)
    if (baseline != null) addLog("Ping baseline (sem EvnoTia): ${baseline}ms")
}

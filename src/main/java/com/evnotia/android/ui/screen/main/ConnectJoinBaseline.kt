package com.evnotia.android.ui.screen.main

import kotlinx.coroutines.Job

/**
 * Suspends until the baseline job finishes, whether it completed or was cancelled.
 */
internal suspend fun HomeViewModel.joinBaseline(baselineJob: Job) {
    // Aguarda a medicao do baseline terminar.
    baselineJob.join()
}

package com.evnotia.android.domain.repository

/**
 * Prioridade de seleção do relay.
 */
enum class RelayPriority {
    /**
     * STABILITY and LOWEST_PING are the two relay selection modes.
     */
    STABILITY,
    LOWEST_PING
}

/*
 * Four connection states: disconnected, connecting, connected and error.
 */
package com.evnotia.android.service

enum class VpnState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}

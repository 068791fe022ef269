/*
 * Hands the WireGuard backend a Tunnel whose name is fixed at construction; it only logs each
 * reported state change.
 */
package com.evnotia.android.service

import android.util.Log
import com.wireguard.android.backend.Tunnel

/**
 * Implementação mínima da interface Tunnel do wireguard-tools.
 */
class EvnoTiaTunnel(private val tunnelName: String) : Tunnel {
    override fun getName() = tunnelName
    override fun onStateChange(newState: Tunnel.State) {
        Log.d("EvnoTiaTunnel", "State changed: $newState")
    }
}

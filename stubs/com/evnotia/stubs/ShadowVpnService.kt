package com.evnotia.stubs

/*
 * Stand-in for the device's VPN layer: there is no tunnel here to keep a socket out of, so
 * protect answers true for datagram and stream sockets, and prepare() answers as a device where
 * the user already gave the VPN consent.
 */

import android.content.Context
import android.content.Intent
import android.net.VpnService
import java.net.DatagramSocket
import java.net.Socket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowService

@Implements(VpnService::class)
class ShadowVpnService : ShadowService() {
    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = true

    @Implementation
    protected fun protect(socket: Socket): Boolean = true

    companion object {
        @JvmStatic
        @Implementation
        protected fun prepare(context: Context): Intent? = null
    }
}

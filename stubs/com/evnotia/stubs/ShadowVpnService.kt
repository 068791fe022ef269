package com.evnotia.stubs

/*
 * Stand-in for the device's VPN layer: there is no tunnel here to keep a socket out of, so
 * protect(DatagramSocket) answers true. Everything else stays as Robolectric's VpnService shadow.
 */

import android.net.VpnService
import java.net.DatagramSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService::class)
class ShadowVpnService : org.robolectric.shadows.ShadowVpnService() {
    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = true
}

/*
 * Checks how CarrierEndpoint builds host:port strings for WireGuard and for the multipath proxy,
 * and how it picks the AKM or Orcsp port from an SP name.
 */
package com.evnotia.android.service.multipath

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CarrierEndpointTest {

    /**
     * Every case shares port 51820, AKM port 40002 and Orcsp port 40001, and only the IP varies.
     */
    private fun endpoint(ip: String) = CarrierEndpoint().apply {
        publicIpv4 = ip
        port = 51820
        tisaiMultipathPortAkm = 40002
        tisaiMultipathPortOrcsp = 40001
    }

    @Test
    fun formatsEndpointsWithIpv6InBrackets() {
        assertEquals("127.0.0.2:51820", endpoint("127.0.0.2").endpointForWg)
        // chosenIp takes precedence over publicIpv4, and an IPv6 address is wrapped in brackets
        // before the port.
        assertEquals("[::1]:51820", endpoint("127.0.0.2").apply { chosenIp = "::1" }.endpointForWg)
        assertNull("no proxy port, no multipath endpoint", endpoint("127.0.0.2").endpointForMultipath)
        assertEquals("127.0.0.2:51821", endpoint("127.0.0.2").apply { portProxy = 51821 }.endpointForMultipath)
        // An empty IP gives no multipath endpoint even when a proxy port is set.
        assertNull(endpoint("").apply { portProxy = 51821 }.endpointForMultipath)
    }

    @Test
    fun choosesTheAkmOrOrcspPortByTheSpName() {
        val proxy = endpoint("127.0.0.3")
        // A name containing "akm", in any case, picks the AKM port even when it also contains
        // "orcsp". A name with only "orcsp" picks the Orcsp port, and any other name, or null,
        // gives null.
        assertEquals("127.0.0.3:40002", proxy.tisaiMultipathEndpointFor("AKM-relay-sp2"))
        assertEquals("127.0.0.3:40001", proxy.tisaiMultipathEndpointFor("orcsp-sp1"))
        assertEquals("127.0.0.3:40002", proxy.tisaiMultipathEndpointFor("akm-orcsp"))
        assertNull(proxy.tisaiMultipathEndpointFor("outro"))
        assertNull(proxy.tisaiMultipathEndpointFor(null))
        // A matching name whose port is null also gives null.
        assertNull(endpoint("127.0.0.3").apply { tisaiMultipathPortOrcsp = null }.tisaiMultipathEndpointFor("orcsp-sp1"))
    }
}

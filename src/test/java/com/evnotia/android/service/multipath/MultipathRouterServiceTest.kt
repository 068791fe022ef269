/*
 * Tests MultipathRouterService through real loopback UDP sockets: a client sends to the router's
 * fixed LISTEN_PORT, and plain sockets stand in for each route. Assertions compare exact bytes,
 * with a six-byte header carrying a sequence number added on the way out and removed on the way
 * back. Each test builds its own sockets, and stop() runs after each one to release the router and
 * every socket.
 */
package com.evnotia.android.service.multipath

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MultipathRouterServiceTest {

    /**
     * The lambda always answers true. In refusesToStartWithoutAUsableRoute, a router built with
     * one that answers false cannot start.
     */
    private val router = MultipathRouterService { true }
    private val sockets = mutableListOf<DatagramSocket>()
    private val proxy = InetSocketAddress("127.0.0.1", MultipathRouterService.LISTEN_PORT)

    /**
     * Port 0 lets the OS pick a free port. The one-second timeout makes receive() return null
     * instead of blocking, so tests can assert that nothing arrived.
     */
    private fun socket() = DatagramSocket(InetSocketAddress("127.0.0.1", 0)).apply { soTimeout = 1000; sockets += this }
    private fun DatagramSocket.route() = "127.0.0.1:$localPort"
    private fun DatagramSocket.send(bytes: ByteArray, to: SocketAddress) = send(DatagramPacket(bytes, bytes.size, to))
    private fun DatagramSocket.receive(): DatagramPacket? = try {
        DatagramPacket(ByteArray(2048), 2048).also { receive(it) }
    } catch (_: SocketTimeoutException) {
        null
    }
    /**
     * The receive buffer holds 2048 bytes, so copying only `length` bytes is what makes
     * assertArrayEquals compare just the datagram.
     */
    private val DatagramPacket.bytes get() = data.copyOf(length)
    /**
     * The sequence number is split big-endian into bytes 3 and 4. For example, seq 258 gives 1 and
     * 2, and seq 7 gives 0 and 7.
     */
    private fun header(seq: Int) = byteArrayOf(0xAA.toByte(), 0, 0, (seq shr 8).toByte(), seq.toByte(), 0x55)

    @After
    fun stop() {
        // All tests share the fixed LISTEN_PORT, so the router must release it before the next
        // test starts.
        router.stop()
        sockets.forEach { it.close() }
    }

    @Test
    fun fansOutUnderOneSequenceAndDropsTheSecondCopyOfAReply() = runBlocking {
        val (client, routeA, routeB) = List(3) { socket() }
        assertTrue(router.start(listOf(routeA.route(), routeB.route())))

        client.send("wg-1".toByteArray(), proxy)
        // Both routes must get a copy of the single client datagram.
        val atA = routeA.receive()!!
        val atB = routeB.receive()!!
        // The first datagram gets sequence 1, and the second gets 2 (checked below).
        assertArrayEquals(header(1) + "wg-1".toByteArray(), atA.bytes)
        assertArrayEquals(atA.bytes, atB.bytes)
        client.send("wg-2".toByteArray(), proxy)
        assertArrayEquals(header(2) + "wg-2".toByteArray(), routeA.receive()!!.bytes)

        // The reply goes to the source address the router used for route A, carrying an arbitrary
        // sequence of 7.
        routeA.send(header(7) + "reply".toByteArray(), atA.socketAddress)
        assertArrayEquals("reply".toByteArray(), client.receive()!!.bytes)
        // The same sequence 7 arriving on another route is treated as a duplicate.
        routeB.send(header(7) + "reply".toByteArray(), atB.socketAddress)
        assertNull("the copy on the second route is dropped", client.receive())

        routeB.send("plain".toByteArray(), atB.socketAddress)
        assertArrayEquals("packets without the header pass whole", "plain".toByteArray(), client.receive()!!.bytes)
        // This pair is counted after two client datagrams and two replies that reached the client;
        // the dropped copy is not among them.
        assertEquals(2L to 2L, router.getStats())
    }

    @Test
    fun updatingRoutesKeepsTheRoutesThatStay() = runBlocking {
        val (client, kept, dropped, added) = List(4) { socket() }
        router.start(listOf(kept.route(), dropped.route()))
        client.send("a".toByteArray(), proxy)
        val keptSource = kept.receive()!!.socketAddress
        // This drains the dropped route's copy, so the later null check only sees traffic sent
        // after the update.
        dropped.receive()

        router.updateRoutes(listOf(kept.route(), added.route()))
        assertEquals(listOf(kept.route(), added.route()), router.currentRoutes)
        client.send("b".toByteArray(), proxy)
        // An unchanged source address shows the kept route's socket was not recreated.
        assertEquals("the kept route keeps its socket", keptSource, kept.receive()!!.socketAddress)
        // The sequence carries on from 1 to 2 across the update rather than restarting.
        assertArrayEquals(header(2) + "b".toByteArray(), added.receive()!!.bytes)
        assertNull(dropped.receive())
    }

    @Test
    fun refusesToStartWithoutAUsableRoute() = runBlocking {
        assertFalse(router.start(emptyList()))
        assertFalse(MultipathRouterService { false }.start(listOf("127.0.0.1:9")))
        // One entry has no port and the other has an unclosed IPv6 bracket, so neither parses.
        assertFalse(router.start(listOf("sem-porta", "[::1")))
        assertFalse(router.isRunning())
        // Binding would throw if a failed start had left the port open.
        DatagramSocket(proxy).close() // nothing stayed bound to the proxy port

        assertTrue(router.start(listOf(socket().route())))
        // An empty route list is refused even while the router is running.
        assertFalse("a running proxy left without a route says so", router.start(emptyList()))
    }
}

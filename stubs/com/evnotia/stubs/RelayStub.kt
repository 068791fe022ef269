package com.evnotia.stubs

/*
 * Stand-in for the relay servers, which the app does not rebuild: on each relay address of
 * stubs/api-data.json (loopback 127.0.0.x) it answers every datagram on UDP 9988, as a relay
 * answers the app's heartbeats.
 */

import com.google.gson.JsonParser
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

class RelayStub(dataFile: File = File("stubs/api-data.json")) {

    private val addresses = JsonParser.parseString(dataFile.readText()).asJsonObject
        .getAsJsonArray("relays").map { it.asJsonObject.get("publicIp").asString }

    private val sockets = mutableListOf<DatagramSocket>()

    /** Datagrams answered so far, all relays together. */
    @Volatile var answered = 0
        private set

    fun start(): RelayStub = apply {
        for (ip in addresses) {
            val socket = DatagramSocket(null).apply {
                reuseAddress = true
                bind(InetSocketAddress(ip, HEARTBEAT_PORT))
            }
            sockets += socket
            thread(isDaemon = true, name = "relay-stub-$ip") {
                val buf = ByteArray(1500)
                while (!socket.isClosed) {
                    try {
                        val packet = DatagramPacket(buf, buf.size)
                        socket.receive(packet)
                        socket.send(DatagramPacket(packet.data, packet.length, packet.socketAddress))
                        answered++
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    fun stop() {
        sockets.forEach { it.close() }
        sockets.clear()
    }

    companion object {
        const val HEARTBEAT_PORT = 9988
    }
}

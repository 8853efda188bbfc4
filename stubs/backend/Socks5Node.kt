// Stand-in for one of the app's SOCKS5 line servers: RFC 1928 CONNECT with RFC 1929 login bound to an open SK5 session.
package stubs.backend

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Accepts SOCKS5 clients for one node on a daemon thread per connection: the username and password
 * must match an SK5 session that StubBackend still holds open, and then bytes are relayed both
 * ways. Each relay is kept in a set so drop() can close one session's relays or every relay.
 * Unlike RFC 1928, the only auth method served is username/password, and the only command is
 * CONNECT; BIND and UDP ASSOCIATE get reply code 7.
 */
internal class Socks5Node(private val node: StubBackend.Node) {
    private class Relay(val sessionId: String, val client: Socket) {
        @Volatile var target: Socket? = null
        fun close() { runCatching { client.close() }; runCatching { target?.close() } }
    }

    private var server: ServerSocket? = null
    private val relays = ConcurrentHashMap.newKeySet<Relay>()

    @Synchronized fun open() {
        if (server != null) return
        val ss = ServerSocket().apply { reuseAddress = true }
        ss.bind(InetSocketAddress(InetAddress.getByName(node.host), node.port), 50)
        server = ss
        thread(isDaemon = true, name = "socks5-${node.id}") {
            while (true) {
                val c = try { ss.accept() } catch (e: IOException) { break }
                thread(isDaemon = true, name = "socks5-${node.id}-conn") { serve(c) }
            }
        }
    }

    @Synchronized fun close() {
        runCatching { server?.close() }
        server = null
    }

    /** Closes the relayed connections of one session, or of every session when [sessionId] is null. */
    fun drop(sessionId: String?): Int {
        val hit = relays.filter { sessionId == null || it.sessionId == sessionId }
        hit.forEach { relays.remove(it); it.close() }
        return hit.size
    }

    private fun serve(c: Socket) {
        var relay: Relay? = null
        try {
            c.soTimeout = 30_000
            val input = DataInputStream(c.getInputStream())
            val out = c.getOutputStream()
            if (input.readUnsignedByte() != 5) return
            val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
            if (2.toByte() !in methods) { out.write(byteArrayOf(5, 0xFF.toByte())); return }
            out.write(byteArrayOf(5, 2))
            if (input.readUnsignedByte() != 1) return
            val user = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) }, Charsets.UTF_8)
            val pass = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) }, Charsets.UTF_8)
            val sessionId = StubBackend.authorize(node.id, user, pass)
            if (sessionId == null) { out.write(byteArrayOf(1, 1)); return }
            relay = Relay(sessionId, c).also { relays.add(it) }
            if (!StubBackend.isOpen(sessionId)) { out.write(byteArrayOf(1, 1)); return }
            out.write(byteArrayOf(1, 0))

            val ver = input.readUnsignedByte()
            val cmd = input.readUnsignedByte()
            input.readUnsignedByte()
            val address: InetAddress? = when (input.readUnsignedByte()) {
                1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) })
                4 -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) })
                3 -> {
                    val name = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) }, Charsets.US_ASCII)
                    runCatching { InetAddress.getByName(name) }.getOrNull()
                }
                else -> { reply(out, 8, null); return }
            }
            val port = input.readUnsignedShort()
            if (ver != 5 || cmd != 1) { reply(out, 7, null); return }
            if (address == null) { reply(out, 4, null); return }
            val target = Socket()
            relay.target = target
            try {
                target.connect(InetSocketAddress(address, port), 10_000)
            } catch (e: ConnectException) {
                reply(out, 5, null); return
            } catch (e: IOException) {
                reply(out, 4, null); return
            }
            c.soTimeout = 0
            reply(out, 0, target)
            val up = thread(isDaemon = true, name = "socks5-${node.id}-up") {
                if (pipe(input, target.getOutputStream())) runCatching { target.shutdownOutput() } else relay.close()
            }
            if (pipe(target.getInputStream(), out)) runCatching { c.shutdownOutput() } else relay.close()
            up.join()
        } catch (_: IOException) {
        } finally {
            relay?.let { relays.remove(it); it.close() } ?: runCatching { c.close() }
        }
    }

    private fun pipe(from: InputStream, to: OutputStream): Boolean = try {
        from.copyTo(to); true
    } catch (_: IOException) {
        false
    }

    private fun reply(out: OutputStream, status: Int, bound: Socket?) {
        val addr = bound?.localAddress?.address?.takeIf { bound.localAddress is Inet4Address } ?: ByteArray(4)
        val port = bound?.localPort ?: 0
        out.write(byteArrayOf(5, status.toByte(), 0, 1) + addr + byteArrayOf((port shr 8).toByte(), port.toByte()))
    }
}

/*
 * Runs a VPN connection over a SOCKS5 proxy line. onStartCommand handles connect and disconnect
 * intents, and a Connector thread opens the line, verifies it with a SOCKS5 greeting,
 * username/password auth and a CONNECT, then builds the tun interface and hands it with the socket
 * to Tun2Socks. While connected, the thread posts session heartbeats to an HTTP API and watches
 * the socket; on loss it retries according to the reconnection preferences. The UI sees only the
 * state written to default SharedPreferences, and each connect asks the previous Connector to stop
 * before starting a new one.
 */
package net.ip12345.whalevpn.service

import android.app.Notification
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.DataInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import net.ip12345.whalevpn.AppConfig
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.activity.ConnectionActivity
import net.ip12345.whalevpn.preference.OscPrefKey
import net.ip12345.whalevpn.preference.accessor.getBooleanPrefValue
import net.ip12345.whalevpn.preference.accessor.getIntPrefValue
import net.ip12345.whalevpn.preference.accessor.getSetPrefValue
import net.ip12345.whalevpn.preference.accessor.getStringPrefValue
import net.ip12345.whalevpn.preference.accessor.resetReconnectionLife
import net.ip12345.whalevpn.preference.accessor.setBooleanPrefValue
import net.ip12345.whalevpn.preference.accessor.setIntPrefValue
import net.ip12345.whalevpn.preference.accessor.setStringPrefValue
import tun2socks.Tun2Socks

/**
 * Intent actions handled by onStartCommand; any other action does nothing but return
 * START_NOT_STICKY.
 */
const val ACTION_VPN_CONNECT = "net.ip12345.whalevpn.action.VPN_CONNECT"
const val ACTION_VPN_DISCONNECT = "net.ip12345.whalevpn.action.VPN_DISCONNECT"

/**
 * 连接 SK5 线路：检查 SOCKS5 线路，建立 VPN 接口交给转发器，定时发送会话心跳，断线后按设置重连。
 * 连接页只通过默认 SharedPreferences 观察结果（ROOT_STATE、ERROR_MESSAGE、CONNECTION_STEP、sk5_exit_*）。
 */
class Sk5VpnService : VpnService() {
    companion object {
        /**
         * Channel and notification id for the foreground notification; the fixed id means each
         * connect reuses the same notification slot.
         */
        private const val CHANNEL_ID = "sk5_vpn"
        private const val NOTIFICATION_ID = 1
    }

    private lateinit var prefs: SharedPreferences
    /**
     * The active connection thread, or null when disconnected; replaced on each connect and
     * cleared on disconnect.
     */
    private var connector: Connector? = null

    /** 心跳拒绝会话时结束连接，不再重连 */
    private class Refused(message: String) : Exception(message)

    override fun onCreate() {
        super.onCreate()
        /**
         * prefs is lateinit and set here, so it is ready before onStartCommand and any Connector
         * use it.
         */
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_VPN_CONNECT -> {
                // Goes foreground before starting work, then asks the old Connector to stop;
                // shutdown does not wait for that thread to finish.
                startForeground(NOTIFICATION_ID, buildNotification())
                connector?.shutdown()
                // HOME_CONNECTOR true marks that a connection is wanted; disconnect and end() set
                // it back to false.
                setBooleanPrefValue(true, OscPrefKey.HOME_CONNECTOR, prefs)
                connector = Connector(startId).also { it.start() }
            }
            ACTION_VPN_DISCONNECT -> {
                // Prefers the session id the running Connector captured at creation, and falls
                // back to the stored id when no Connector exists.
                val sessionId = connector?.sessionId ?: prefs.getString(ConnectionActivity.PREF_SK5_SESSION_ID, "").orEmpty()
                connector?.shutdown()
                connector = null
                setBooleanPrefValue(false, OscPrefKey.HOME_CONNECTOR, prefs)
                // The close request does network I/O, so it runs on its own thread, and
                // runCatching discards any failure so disconnect still completes locally.
                Thread { runCatching { closeSession(sessionId) } }.start()
                setBooleanPrefValue(false, OscPrefKey.ROOT_STATE, prefs)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf(startId)
            }
        }
        // With START_NOT_STICKY the system does not restart the service after the process is
        // killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stops the thread and closes its socket and tun when the service is destroyed.
        connector?.shutdown()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        // Creating the channel on every connect is harmless, since creating an existing channel id
        // again does not duplicate it.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(AppConfig.APP_NAME)
                .build()
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle(AppConfig.APP_NAME)
            .setContentText("SK5 线路已启用")
            .setOngoing(true)
            .build()
    }

    /**
     * The login token is read from the separate login_prefs file, not from the default preferences
     * used elsewhere in this service.
     */
    private fun token(): String =
        getSharedPreferences("login_prefs", MODE_PRIVATE).getString("login_token", "").orEmpty()

    private fun clientId(): String = prefs.getString(ConnectionActivity.PREF_SK5_CLIENT_ID, "").orEmpty()

    /**
     * Sends params as a URL-encoded form POST and parses the body as a JSON object. Responses of
     * 400 and above are read from errorStream so the server's JSON error can still be parsed; an
     * empty body makes Gson return null, which becomes an IOException. A body that is not JSON
     * throws Gson's JsonSyntaxException, which is not an IOException.
     */
    private fun postForm(url: String, params: Map<String, String>): JsonObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        try {
            val form = params.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
            conn.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return Gson().fromJson(body, JsonObject::class.java) ?: throw IOException("空响应")
        } finally {
            // Disconnecting in finally releases the connection on success and on any exception.
            conn.disconnect()
        }
    }

    private fun closeSession(sessionId: String) {
        // A blank id means there is no session to close, so no request is sent.
        if (sessionId.isBlank()) return
        postForm(
            AppConfig.SK5_SESSION_CLOSE_API_URL,
            mapOf("token" to token(), "session_id" to sessionId, "client_id" to clientId())
        )
    }

    /**
     * 一次连接的工作线程：连接、监控、断线重连，直到断开或失败。
     */
    private inner class Connector(private val startId: Int) : Thread("sk5-line") {
        /**
         * Captured once when the Connector is constructed, so every heartbeat of this thread sends
         * that id even if the stored one changes later.
         */
        val sessionId = prefs.getString(ConnectionActivity.PREF_SK5_SESSION_ID, "").orEmpty()
        /**
         * Volatile because shutdown sets it from the service's thread while run reads it on this
         * thread.
         */
        @Volatile
        private var stopped = false
        private var socket: Socket? = null
        private var tun: ParcelFileDescriptor? = null
        private var forwarder: Tun2Socks? = null

        /**
         * Sets the flag, interrupts a reconnect sleep and closes forwarder, socket and tun so that
         * a blocking read in watchLine fails and the loop exits.
         */
        fun shutdown() {
            stopped = true
            interrupt()
            closeLine()
        }

        /**
         * Each pass opens the line and watches it until it drops, with lost holding the reason. A
         * Refused heartbeat ends at once, a failure before the first success ends too, and later
         * failures or drops go to the retry logic. Example: with reconnection on and life 3, a
         * drop sleeps the interval, sets life to 2 and retries; a successful openLine resets life
         * to the configured count.
         */
        override fun run() {
            var everConnected = false
            while (!stopped) {
                val lost = try {
                    openLine()
                    everConnected = true
                    watchLine()
                } catch (e: Refused) {
                    end(e.message.orEmpty())
                    return
                } catch (e: Exception) {
                    if (stopped) return
                    // 首次连接失败直接结束，由连接页决定是否切换线路
                    if (!everConnected) {
                        end(e.message?.takeIf { e is IOException } ?: "线路连接失败")
                        return
                    }
                    // Reconnect attempts that fail in openLine also land here, because
                    // everConnected stays true; an IOException keeps its message as the reason and
                    // any other exception uses a generic lost-line text.
                    e.message?.takeIf { e is IOException } ?: "线路已断开"
                }
                if (stopped) return
                closeLine()
                // life is the remaining retry budget; at 0 or with reconnection disabled, the
                // connection ends with the loss reason as the error message.
                val life = getIntPrefValue(OscPrefKey.RECONNECTION_LIFE, prefs)
                if (!getBooleanPrefValue(OscPrefKey.RECONNECTION_ENABLED, prefs) || life <= 0) {
                    end(lost)
                    return
                }
                // ROOT_STATE false during the wait shows the UI that the line is down while the
                // retry delay runs.
                setBooleanPrefValue(false, OscPrefKey.ROOT_STATE, prefs)
                try {
                    // The interval is in seconds, so 10 sleeps 10000 ms; an interrupt from
                    // shutdown ends the thread without calling end, so no error message is
                    // written.
                    sleep(getIntPrefValue(OscPrefKey.RECONNECTION_INTERVAL, prefs) * 1000L)
                } catch (_: InterruptedException) {
                    return
                }
                // The decrement comes after the sleep, so a shutdown during the delay leaves life
                // unchanged.
                setIntPrefValue(life - 1, OscPrefKey.RECONNECTION_LIFE, prefs)
            }
        }

        private fun step(step: Int) {
            // Each progress step doubles as a cancellation check: once stopped, it throws
            // InterruptedException, which run treats as an exit because stopped is set.
            if (stopped) throw InterruptedException()
            // CONNECTION_STEP runs from 1 to 12 during openLine so the UI can follow progress.
            setIntPrefValue(step, OscPrefKey.CONNECTION_STEP, prefs)
        }

        private fun openLine() {
            val host = getStringPrefValue(OscPrefKey.HOME_HOSTNAME, prefs)
            // An empty or non-numeric port becomes 0 instead of throwing here.
            val port = getStringPrefValue(OscPrefKey.SSL_PORT, prefs).toIntOrNull() ?: 0
            step(1)
            val s = Socket().also { socket = it }
            // protect keeps this socket outside the VPN, so its traffic to the proxy does not loop
            // back through the tun interface, which routes all IPv4 traffic.
            protect(s)
            try {
                s.connect(InetSocketAddress(host, port), 10_000)
            } catch (e: IOException) {
                // Any connect failure, including the 10 second timeout, becomes one IOException
                // naming host and port, which run uses as the error or loss reason.
                throw IOException("线路连接失败：无法连接 $host:$port")
            }
            // Read timeout for the handshake; watchLine later replaces it with the heartbeat
            // interval.
            s.soTimeout = 10_000
            val input = DataInputStream(s.getInputStream())
            val output = s.getOutputStream()
            val reply = ByteArray(2)

            // RFC 1928 握手，只提供用户名/密码认证
            step(2)
            // Greeting bytes are version 5, one method offered, method 2 (username/password); the
            // reply must be exactly 5, 2 or the handshake fails.
            output.write(byteArrayOf(5, 1, 2))
            input.readFully(reply)
            step(3)
            if (reply[0].toInt() != 5 || reply[1].toInt() != 2) throw IOException("线路握手失败")

            // RFC 1929 用户名/密码认证
            step(4)
            val user = getStringPrefValue(OscPrefKey.HOME_USERNAME, prefs).toByteArray()
            val pass = getStringPrefValue(OscPrefKey.HOME_PASSWORD, prefs).toByteArray()
            step(5)
            // Auth request is sub-version 1, then username and password each prefixed by a
            // one-byte length; Kotlin's toByteArray encodes them as UTF-8.
            output.write(byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(pass.size.toByte()) + pass)
            step(6)
            input.readFully(reply)
            step(7)
            // Only the status byte is checked; 0 means the proxy accepted the credentials.
            if (reply[1].toInt() != 0) throw IOException("线路认证失败：账号或密码被拒绝")

            // CONNECT 到接口服务器，确认线路可以转发
            step(8)
            val target = URL(AppConfig.SERVER_BASE_URL).host.toByteArray()
            // CONNECT request is version 5, command 1, reserved 0, address type 3 (domain name),
            // the length-prefixed host of SERVER_BASE_URL, then port 443 as big-endian bytes 0x01
            // 0xBB.
            output.write(byteArrayOf(5, 1, 0, 3, target.size.toByte()) + target + byteArrayOf((443 shr 8).toByte(), (443 and 0xff).toByte()))
            val head = ByteArray(4)
            input.readFully(head)
            // head holds version, reply code, reserved byte and address type; reply code 0 means
            // the proxy opened the connection.
            if (head[1].toInt() != 0) throw IOException("线路连接失败：代理拒绝转发")
            // The bound address that follows is 4 bytes for IPv4, 16 for IPv6, or a length byte
            // and that many bytes for a domain; it is read and discarded together with the 2-byte
            // port so the stream is left at the start of forwarded data.
            val addressLength = when (head[3].toInt()) {
                1 -> 4
                4 -> 16
                else -> input.readUnsignedByte()
            }
            input.readFully(ByteArray(addressLength + 2))
            step(9)

            step(10)
            val builder = Builder()
                .setSession(AppConfig.APP_NAME)
                .setMtu(1500)
                .addAddress(InetAddress.getByName("10.8.0.2"), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDnsServer(InetAddress.getByName("223.5.5.5"))
            // Each stored package is added as an allowed app, and runCatching skips packages that
            // are not installed. With an empty set no app is added, and VpnService then routes
            // every app through the VPN.
            getSetPrefValue(OscPrefKey.ROUTE_ALLOWED_APPS, prefs).forEach {
                runCatching { builder.addAllowedApplication(it) }
            }
            step(11)
            // establish returns null when the app is not prepared for VPN use, and that case
            // becomes an IOException.
            val fd = builder.establish() ?: throw IOException("无法创建VPN接口")
            tun = fd
            // The tun descriptor and the negotiated socket go to Tun2Socks; forwarder is kept so
            // closeLine can stop it.
            forwarder = Tun2Socks(fd, s).also { it.start() }
            step(12)
            // Catches a shutdown that arrived during setup before the connected state is
            // published.
            if (stopped) throw InterruptedException()
            setStringPrefValue("", OscPrefKey.ERROR_MESSAGE, prefs)
            setBooleanPrefValue(true, OscPrefKey.ROOT_STATE, prefs)
            // A successful connect restores the retry budget, so each later drop gets the full
            // reconnection count.
            resetReconnectionLife(prefs)
        }

        /**
         * 按心跳间隔发送会话心跳，直到线路断开；返回断开原因。
         */
        private fun watchLine(): String {
            // Heartbeat interval from preferences in seconds, default 15 and at least 1, converted
            // to milliseconds: 15 gives 15000.
            val interval = prefs.getInt(ConnectionActivity.PREF_SK5_HEARTBEAT_INTERVAL, 15).coerceAtLeast(1) * 1000L
            val s = socket ?: return "线路已断开"
            // Using the interval as read timeout wakes the blocking read at least once per
            // interval, which keeps heartbeats on schedule.
            s.soTimeout = interval.toInt()
            // Starting at 0 makes the first loop pass send a heartbeat at once.
            var nextHeartbeat = 0L
            while (!stopped) {
                if (System.currentTimeMillis() >= nextHeartbeat) {
                    heartbeat()
                    nextHeartbeat = System.currentTimeMillis() + interval
                }
                try {
                    // Bytes read are discarded and only end of stream counts as a drop; a timeout
                    // loops back to the heartbeat check, while other IOExceptions, such as after
                    // closeLine, propagate to run.
                    if (s.getInputStream().read() < 0) return "线路已断开"
                } catch (_: SocketTimeoutException) {
                }
            }
            // Reached only after stopped is set, and run then returns without using the value.
            return ""
        }

        private fun heartbeat() {
            val json = try {
                postForm(
                    AppConfig.SK5_HEARTBEAT_API_URL,
                    mapOf(
                        "token" to token(),
                        "session_id" to sessionId,
                        "client_id" to clientId(),
                        "node_id" to prefs.getInt(ConnectionActivity.PREF_SK5_NODE_ID, 0).toString(),
                    )
                )
            } catch (e: IOException) {
                // Network failures become one generic IOException, which run treats as a lost line
                // and may retry.
                throw IOException("会话心跳失败")
            }
            // Any code other than 200, including a missing code, counts as refused and ends the
            // connection with the server's message and no reconnect.
            if ((json.get("code")?.asInt ?: 0) != 200) {
                throw Refused(json.get("message")?.asString ?: "会话已失效")
            }
            // Missing or non-object data becomes an empty object, so ip and location fall back to
            // empty strings.
            val data = json.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            val ip = data.get("ip")?.asString.orEmpty()
            // Publishes exit IP, location and status for the UI; status is ok when an ip came back
            // and missing otherwise.
            prefs.edit()
                .putString(ConnectionActivity.PREF_SK5_EXIT_IP, ip)
                .putString(ConnectionActivity.PREF_SK5_EXIT_LOCATION, data.get("location")?.asString.orEmpty())
                .putString(ConnectionActivity.PREF_SK5_EXIT_STATUS, if (ip.isNotBlank()) "ok" else "missing")
                .apply()
        }

        private fun closeLine() {
            // Stops the forwarder before closing the socket and tun it uses; close errors are
            // ignored and the fields nulled, so a second call does nothing.
            forwarder?.stop()
            forwarder = null
            runCatching { socket?.close() }
            runCatching { tun?.close() }
            socket = null
            tun = null
        }

        private fun end(message: String) {
            closeLine()
            // When stopped, only resources are released; preferences and the foreground state are
            // left to the code that stopped the thread.
            if (stopped) return
            // Publishes the final state (no connection wanted, the error message, not connected),
            // then leaves foreground; stopSelf(startId) stops the service only if no later start
            // command has arrived.
            setBooleanPrefValue(false, OscPrefKey.HOME_CONNECTOR, prefs)
            setStringPrefValue(message, OscPrefKey.ERROR_MESSAGE, prefs)
            setBooleanPrefValue(false, OscPrefKey.ROOT_STATE, prefs)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        }
    }
}

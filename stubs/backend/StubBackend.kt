// Stand-in for the app's servers: account, register/captcha, line, SK5 session, exit-IP, pay-page and update APIs over HTTPS, plus the SOCKS5 lines.
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/**
 * Serves the app's HTTPS API on port 443 and opens one Socks5Node per line. Its data comes from
 * JSON files in the data folder, and users, login tokens, captchas and SK5 sessions are kept in
 * memory under one lock. Each request passes through exchange, then handle, then a handler chosen
 * by path. Sessions whose lastSeen is more than 90 seconds old are swept before each API request
 * and each SOCKS5 login, and their relays are dropped. Test hooks can close every HTTPS connection
 * unanswered, or stop replies and APK downloads halfway until released.
 */
object StubBackend {
    private const val SESSION_TTL_MS = 90_000L
    private const val HEARTBEAT_SECONDS = 30
    private const val EXPIRED = "登录已过期，请重新登录"
    internal val gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()
    internal val rnd = SecureRandom()
    private val lock = Any()
    private var started = false
    private var dataDir = File("stubs/data")

    internal class User(val name: String, val password: String, val phone: String, val realName: Boolean,
                        var planExpire: String?, var deviceCount: Int, val accounts: JsonArray)

    internal class Node(val json: JsonObject) {
        val id = json["id"].asInt
        val ipType = json["ip_type"]?.asInt ?: 1
        val host: String = json["host"].asString
        val port = json["port"].asInt
        val exitIp: String = json["exit_ip"].asString
        val location: String = json["location"].asString
        val group = "${json["province_code"]?.asString}/${json["city_name"]?.asString}"
    }

    private class Session(val id: String, val user: String, val node: Node, val clientId: String,
                          val sockUser: String, val sockPass: String, var lastSeen: Long)

    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, String>()
    private val captchas = HashMap<String, String?>()
    private val sessions = LinkedHashMap<String, Session>()
    private val nodes = LinkedHashMap<Int, Node>()
    private val lines = HashMap<Int, Socks5Node>()
    private var update = JsonObject()
    private var payConfig = JsonObject()
    @Volatile private var unreachable = false
    @Volatile private var apkGate: CountDownLatch? = null
    @Volatile private var replyGate: CountDownLatch? = null
    @Volatile private var lastCaptcha: String? = null

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("stub backend up: https :443, SOCKS5 lines " + nodes.values.joinToString { "${it.host}:${it.port}" })
        Thread.currentThread().join()
    }

    fun start() = synchronized(lock) {
        if (started) return
        System.setProperty("java.awt.headless", "true")
        dataDir = File(System.getProperty("stub.data") ?: "stubs/data")
        load()
        nodes.values.forEach { lines[it.id] = Socks5Node(it).apply { open() } }
        val server = sslContext().serverSocketFactory.createServerSocket()
        server.reuseAddress = true
        server.bind(InetSocketAddress(443), 64)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-https").apply { isDaemon = true } }
        thread(isDaemon = true, name = "stub-https-accept") { while (true) server.accept().let { if (unreachable) it.close() else pool.execute { exchange(it) } } }
        started = true
    }

    fun setPlan(username: String, expireAt: String?, deviceCount: Int) = synchronized(lock) {
        val u = requireNotNull(users[username]) { "unknown user $username" }
        u.planExpire = expireAt
        u.deviceCount = deviceCount
    }

    fun openSessions(username: String): Int {
        sweep()
        return synchronized(lock) { sessions.values.count { it.user == username } }
    }

    fun setNodeRefusing(nodeId: Int, refusing: Boolean) {
        val line = requireNotNull(synchronized(lock) { lines[nodeId] }) { "unknown node $nodeId" }
        if (refusing) line.close() else line.open()
    }

    fun dropConnections(nodeId: Int): Int = synchronized(lock) { lines[nodeId] }?.drop(null) ?: 0

    fun setUpdate(version: String, apkUrl: String, sha256: String?) = synchronized(lock) {
        update = JsonObject().apply {
            addProperty("version", version)
            addProperty("apkUrl", apkUrl)
            addProperty("sha256", sha256 ?: apkHash())
            addProperty("notes", update["notes"]?.asString ?: "")
        }
    }

    /** Test hook: while on, every HTTPS connection is closed unanswered. */
    fun setUnreachable(on: Boolean) { unreachable = on }

    /** Test hook: the code of the captcha issued last. */
    fun lastCaptcha(): String? = lastCaptcha

    /** Test hook: APK downloads stop halfway until the returned function is called. */
    fun holdApk(): () -> Unit = CountDownLatch(1).let { gate -> apkGate = gate; { apkGate = null; gate.countDown() } }

    /** Test hook: every reply stops halfway until the returned function is called. */
    fun holdReplies(): () -> Unit = CountDownLatch(1).let { gate -> replyGate = gate; { replyGate = null; gate.countDown() } }

    private fun load() {
        fun read(name: String) = JsonParser.parseString(File(dataDir, name).readText(Charsets.UTF_8))
        read("users.json").asJsonArray.forEach { e ->
            val o = e.asJsonObject
            val plan = o["plan"]?.takeIf { it.isJsonObject }?.asJsonObject
            users[o["username"].asString] = User(o["username"].asString, o["password"].asString, o.str("phone"),
                o["real_name"]?.asBoolean == true, plan?.str("expire_at")?.ifEmpty { null },
                plan?.get("device_count")?.asInt ?: 0, o["accounts"]?.asJsonArray ?: JsonArray())
        }
        read("nodes.json").asJsonArray.forEach { Node(it.asJsonObject).let { n -> nodes[n.id] = n } }
        update = read("update.json").asJsonObject
        if (update.str("sha256").isBlank()) update.addProperty("sha256", apkHash())
        payConfig = read("plans.json").asJsonObject
    }

    private fun apkHash() = MessageDigest.getInstance("SHA-256").digest(File(dataDir, "whalevpn.apk").readBytes())
        .joinToString("") { "%02x".format(it) }

    private fun sslContext(): SSLContext {
        val pw = "changeit".toCharArray()
        val ks = KeyStore.getInstance("JKS")
        File(System.getProperty("stub.keystore") ?: "target/stub-key.jks").inputStream().use { ks.load(it, pw) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private class Reply(val status: Int, val type: String, val body: ByteArray, val cookie: String? = null,
                        val gate: CountDownLatch? = null)

    private fun json(status: Int, body: JsonObject) = Reply(status, "application/json; charset=utf-8", gson.toJson(body).toByteArray())

    private fun exchange(socket: Socket) = socket.use {
        runCatching {
            val input = BufferedInputStream(socket.getInputStream())
            val head = readHead(input)?.split("\r\n") ?: return@runCatching
            val (method, target) = head[0].split(" ").let { it[0] to it.getOrElse(1) { "/" } }
            val headers = head.drop(1).filter { ':' in it }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val out = socket.getOutputStream()
            if (headers["expect"].equals("100-continue", true)) out.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray())
            // Request bodies are read only by Content-Length. A chunked body sent without that
            // header is read as empty, where HTTP/1.1 would decode the chunks.
            val body = ByteArray(headers["content-length"]?.toIntOrNull() ?: 0).also { DataInputStream(input).readFully(it) }
            val r = runCatching { handle(method, target.substringBefore('?'), target.substringAfter('?', ""), headers, body) }
                .getOrElse { json(500, fail(500, "服务器内部错误")) }
            val reason = mapOf(200 to "OK", 400 to "Bad Request", 401 to "Unauthorized", 403 to "Forbidden",
                404 to "Not Found", 429 to "Too Many Requests")[r.status] ?: "Internal Server Error"
            val text = "HTTP/1.1 ${r.status} $reason\r\nContent-Type: ${r.type}\r\nContent-Length: ${r.body.size}\r\n" +
                "Cache-Control: no-store\r\n" + (r.cookie?.let { "Set-Cookie: PHPSESSID=$it; Path=/; HttpOnly\r\n" } ?: "") +
                "Connection: close\r\n\r\n"
            out.write(text.toByteArray(Charsets.UTF_8))
            if (method != "HEAD") {
                val gate = r.gate ?: replyGate
                val half = if (gate == null) r.body.size else r.body.size / 2
                out.write(r.body, 0, half)
                out.flush()
                gate?.await(30, TimeUnit.SECONDS)
                out.write(r.body, half, r.body.size - half)
            }
            out.flush()
        }
    }

    private fun readHead(input: InputStream): String? {
        val buf = java.io.ByteArrayOutputStream()
        var tail = 0
        // A head longer than 64 KiB is cut there and handled as far as it was read; no error reply
        // is sent.
        while (tail != 0x0d0a0d0a && buf.size() < 65_536) {
            val b = input.read().takeIf { it >= 0 } ?: return null
            buf.write(b)
            tail = (tail shl 8) or b
        }
        return buf.toString(Charsets.UTF_8).trimEnd()
    }

    private fun handle(method: String, path: String, rawQuery: String, headers: Map<String, String>, body: ByteArray): Reply {
        sweep()
        val q = form(rawQuery)
        val f = if (method == "POST") form(body.toString(Charsets.UTF_8)) else q
        val sid = headers["cookie"].orEmpty().split(";").map { it.trim() }
            .firstOrNull { it.startsWith("PHPSESSID=") }?.substringAfter("=")
        val (status, answer) = when (path) {
            "/api/captcha.php" -> return captcha(sid)
            "/api/register.php" -> 200 to register(f, sid)
            "/pc_client/login.php" -> 200 to login(f)
            "/pc_client/accounts_detail_api.php" -> 200 to accounts(q["token"])
            "/pc_client/sk5_nodes_api.php" -> 200 to nodeList(q["token"])
            "/pc_client/sk5_server_api.php" -> credential(f)
            "/pc_client/sk5_session_heartbeat.php" -> 200 to heartbeat(f)
            "/pc_client/sk5_session_close.php" -> 200 to closeSession(f)
            "/qqip/index.php" -> exitInfo(q["node_id"])
            "/pc_client/sk5_buy.php", "/pc_client/sk5_renew.php" -> {
                val user = userOf(q["token"])
                val html = StubPages.payPage(path.endsWith("renew.php"), user?.name, user?.planExpire, payConfig)
                return Reply(200, "text/html; charset=utf-8", html.toByteArray())
            }
            "/qqip/android-update.json" -> 200 to synchronized(lock) { update.deepCopy() }
            "/qqip/whalevpn.apk" ->
                return Reply(200, "application/vnd.android.package-archive", File(dataDir, "whalevpn.apk").readBytes(), gate = apkGate)
            else -> 404 to fail(404, "接口不存在")
        }
        return json(status, answer)
    }

    private fun captcha(cookie: String?): Reply {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = (1..4).map { alphabet[rnd.nextInt(alphabet.length)] }.joinToString("")
        val sid = synchronized(lock) { (cookie?.takeIf { it in captchas } ?: hex(16)).also { captchas[it] = code; lastCaptcha = code } }
        return Reply(200, "image/png", StubPages.captchaPng(code), sid)
    }

    private fun register(f: Map<String, String>, sid: String?): JsonObject {
        val name = f["username"].orEmpty().trim()
        val pass = f["password"].orEmpty().trim()
        val given = f["captcha"].orEmpty().trim()
        val rule = when {
            name.isEmpty() -> "用户名不能为空"
            name.length !in 4..20 -> "用户名长度必须在4-20个字符之间"
            !Regex("^[a-zA-Z0-9_]+$").matches(name) -> "用户名只能包含字母、数字和下划线"
            name.lowercase() in setOf("admin", "root", "system", "test", "guest") -> "该用户名已被系统保留"
            pass.isEmpty() -> "密码不能为空"
            pass != f["confirmPassword"].orEmpty().trim() -> "两次密码输入不一致"
            !Regex("^1[3-9]\\d{9}$").matches(f["phone"].orEmpty().trim()) -> "手机号格式不正确"
            given.isEmpty() -> "请输入图形验证码"
            else -> null
        }
        if (rule != null) return fail(400, rule)
        synchronized(lock) {
            val expected = sid?.let { captchas.put(it, null) }
            if (expected == null || !expected.equals(given, ignoreCase = true)) return fail(400, "验证码错误")
            if (users.keys.any { it.equals(name, ignoreCase = true) }) return fail(400, "用户名已存在")
            users[name] = User(name, pass, f["phone"].orEmpty().trim(), false, null, 0, JsonArray())
        }
        return JsonObject().apply { addProperty("code", 200); addProperty("message", "注册成功") }
    }

    private fun login(f: Map<String, String>): JsonObject = synchronized(lock) {
        val u = users[f["username"].orEmpty()]?.takeIf { it.password == f["password"] }
            ?: return fail(401, "用户名或密码错误")
        val token = hex(24)
        tokens[token] = u.name
        ok(JsonObject().apply { addProperty("token", token); addProperty("username", u.name) })
    }

    private fun userOf(token: String?): User? = synchronized(lock) { tokens[token]?.let { users[it] } }

    private fun planJson(u: User): JsonElement? = u.planExpire?.let {
        JsonObject().apply { addProperty("expire_at", it); addProperty("device_count", u.deviceCount) }
    }

    private fun accounts(token: String?): JsonObject = synchronized(lock) {
        val u = userOf(token) ?: return fail(401, EXPIRED)
        ok(JsonObject().apply { add("accounts", u.accounts.deepCopy()); add("sk5_plan", planJson(u)) })
    }

    private fun nodeList(token: String?): JsonObject = synchronized(lock) {
        val u = userOf(token) ?: return fail(401, EXPIRED)
        val groups = nodes.values.filter { it.ipType == 1 }.groupBy { it.group }.values.toList()
        val list = JsonArray()
        for (n in nodes.values) {
            val o = n.json.deepCopy()
            o.remove("exit_ip"); o.remove("location")
            val g = groups.indexOfFirst { n in it }
            val members = if (g >= 0) groups[g] else listOf(n)
            o.addProperty("collapse_group", g + 1)
            o.addProperty("collapse_count", members.size)
            o.add("collapse_node_ids", JsonArray().apply { members.forEach { add(it.id) } })
            list.add(o)
        }
        ok(JsonObject().apply { add("nodes", list); add("plan", planJson(u)) })
    }

    private fun planActive(u: User): Boolean {
        val raw = u.planExpire?.trim().orEmpty()
        val at = raw.toLongOrNull()?.times(1000) ?: runCatching {
            val t = if (raw.length == 10) LocalDate.parse(raw).atTime(23, 59, 59)
            else LocalDateTime.parse(raw, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }.getOrNull() ?: return false
        return at > System.currentTimeMillis()
    }

    private fun credential(f: Map<String, String>): Pair<Int, JsonObject> {
        val u = userOf(f["token"]) ?: return 401 to fail(401, EXPIRED)
        val node = synchronized(lock) { f["node_id"]?.toIntOrNull()?.let { nodes[it] } }
            ?: return 404 to fail(404, "线路不存在")
        val clientId = f["client_id"].orEmpty()
        val (session, replaced) = synchronized(lock) {
            if (!planActive(u)) return 403 to fail(403, "请先购买SK5套餐")
            if (!u.realName) return 403 to fail(403, "请先完成实名认证")
            // A device's new session replaces its own earlier one; only other devices take slots.
            val (own, others) = sessions.values.filter { it.user == u.name }.partition { it.clientId == clientId }
            if (others.size >= u.deviceCount) return 429 to fail(429, "您有设备占线中，请等待90秒后再试。")
            own.forEach { sessions.remove(it.id) }
            Session(hex(16), u.name, node, clientId, "u" + hex(6), hex(12), System.currentTimeMillis()) to own
        }
        replaced.forEach { end(it) }
        val plain = JsonObject().apply {
            addProperty("session_id", session.id)
            addProperty("heartbeat_interval", HEARTBEAT_SECONDS)
            add("node", JsonObject().apply {
                addProperty("host", node.host); addProperty("port", node.port)
                addProperty("username", session.sockUser); addProperty("password", session.sockPass)
            })
            add("user_plan", planJson(u))
        }
        val packet = runCatching { StubPages.seal(f["client_public_key"].orEmpty(), gson.toJson(plain).toByteArray()) }
            .getOrElse { return 400 to fail(400, "客户端公钥无效") }
        synchronized(lock) { sessions[session.id] = session }
        return 200 to ok(JsonObject().apply { add("packet", packet) })
    }

    private fun heartbeat(f: Map<String, String>): JsonObject {
        val u = userOf(f["token"]) ?: return fail(401, EXPIRED)
        val s = synchronized(lock) {
            sessions[f["session_id"]]?.takeIf { it.user == u.name }?.apply { lastSeen = System.currentTimeMillis() }
        } ?: return fail(410, "会话已结束")
        return ok(JsonObject().apply { addProperty("ip", s.node.exitIp); addProperty("location", s.node.location) })
    }

    private fun closeSession(f: Map<String, String>): JsonObject {
        val u = userOf(f["token"]) ?: return fail(401, EXPIRED)
        val s = synchronized(lock) { sessions[f["session_id"]]?.takeIf { it.user == u.name }?.also { sessions.remove(it.id) } }
        s?.let { end(it) }
        return JsonObject().apply { addProperty("code", 200); addProperty("message", "会话已关闭") }
    }

    private fun exitInfo(nodeId: String?): Pair<Int, JsonObject> {
        val n = synchronized(lock) { nodeId?.toIntOrNull()?.let { nodes[it] } } ?: return 404 to fail(404, "线路不存在")
        return 200 to JsonObject().apply { addProperty("code", 200); addProperty("ip", n.exitIp); addProperty("location", n.location) }
    }

    private fun end(s: Session) {
        synchronized(lock) { lines[s.node.id] }?.drop(s.id)
    }

    private fun sweep() {
        val now = System.currentTimeMillis()
        val dead = synchronized(lock) {
            sessions.values.filter { now - it.lastSeen > SESSION_TTL_MS }.onEach { sessions.remove(it.id) }
        }
        dead.forEach { end(it) }
    }

    internal fun authorize(nodeId: Int, user: String, pass: String): String? {
        sweep()
        return synchronized(lock) {
            sessions.values.firstOrNull { it.node.id == nodeId && it.sockUser == user && it.sockPass == pass }?.id
        }
    }

    internal fun isOpen(sessionId: String) = synchronized(lock) { sessionId in sessions }

    private fun ok(data: JsonElement) = JsonObject().apply { addProperty("code", 200); add("data", data) }
    private fun fail(code: Int, message: String) =
        JsonObject().apply { addProperty("code", code); addProperty("message", message) }

    private fun JsonObject.str(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString.orEmpty()

    internal fun hex(bytes: Int) = ByteArray(bytes).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }

    private fun form(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { p -> URLDecoder.decode(p.substringBefore("="), "UTF-8") to URLDecoder.decode(p.substringAfter("=", ""), "UTF-8") }
}

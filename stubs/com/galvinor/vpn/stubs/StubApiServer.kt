// Stand-in for the Weke VPN service's HTTP API, which can't be had here: a small working replacement
// on the JDK's HTTP server, bound to 127.0.0.1, written from what WekeApi and WekeApiClient send and
// read. It also answers GET /ip with the caller's address, as the public-IP echo that the health
// check reads. Billing is not rebuilt: every user is unpaid until code among the tests puts an
// active subscription into [subscriptions].
package com.galvinor.vpn.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class StubApiServer(port: Int = 0) : Closeable {
    private class User(val id: String, val email: String, val password: String, val role: String)

    private val users = listOf(
        User("user-alice", "alice@example.com", "alice-password", "user"),
        User("user-bob", "bob@example.com", "bob-password", "user"),
    )
    private val locations = listOf(
        JSONObject().put("id", "loc-de").put("code", "de-fra").put("name", "Frankfurt").put("country", "DE").put("flag_emoji", "\uD83C\uDDE9\uD83C\uDDEA"),
        JSONObject().put("id", "loc-nl").put("code", "nl-ams").put("name", "Amsterdam").put("country", "NL").put("flag_emoji", "\uD83C\uDDF3\uD83C\uDDF1"),
        JSONObject().put("id", "loc-us").put("code", "us-nyc").put("name", "New York").put("country", "US").put("flag_emoji", "\uD83C\uDDFA\uD83C\uDDF8"),
    )
    private val random = SecureRandom()
    private val sessions = ConcurrentHashMap<String, User>()
    private val deviceIds = ConcurrentHashMap<String, String>()
    private val deviceOwners = ConcurrentHashMap<String, String>()
    private val tunnelTokens = ConcurrentHashMap<String, String>()
    private val nextHost = AtomicInteger(2)

    /** User email -> subscription status; empty, so unpaid, unless a test sets one. */
    val subscriptions = ConcurrentHashMap<String, String>()

    /** The tunnel gateway's host:port that bootstrap and tunnel sessions name. */
    @Volatile
    var gatewayEndpoint: String = ""

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/api/") { exchange -> exchange.use { handleApi(it) } }
        createContext("/ip") { exchange ->
            exchange.use { respond(it, 200, it.remoteAddress.address.hostAddress, "text/plain") }
        }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api"
    val ipUrl: String get() = "http://127.0.0.1:${server.address.port}/ip"

    /** The gateway asks this whether a hello's token was issued for its device. */
    fun isTunnelToken(deviceId: String, token: String): Boolean = tunnelTokens[token] == deviceId

    override fun close() = server.stop(0)

    private fun handleApi(exchange: HttpExchange) {
        val route = exchange.requestMethod + " " + exchange.requestURI.path.removePrefix("/api")
        if (route == "POST /auth/login") return login(exchange)
        val user = exchange.requestHeaders.getFirst("authorization")
            ?.removePrefix("Bearer ")
            ?.let { sessions[it.trim()] }
            ?: return error(exchange, 401, "Not authenticated")
        when (route) {
            "POST /client/devices" -> registerDevice(exchange, user)
            "GET /client/bootstrap" -> bootstrap(exchange, user)
            "POST /client/tunnel-sessions" -> createTunnelSession(exchange, user)
            else -> error(exchange, 404, "Not found")
        }
    }

    private fun login(exchange: HttpExchange) {
        val body = readJson(exchange)
        val email = body.optString("email")
        val password = body.optString("password")
        if (email.isBlank() || password.isBlank()) return error(exchange, 400, "Email and password are required")
        val user = users.firstOrNull { it.email == email && it.password == password }
            ?: return error(exchange, 401, "Invalid email or password")
        val token = randomToken()
        sessions[token] = user
        exchange.responseHeaders.add("Set-Cookie", "weke_session=$token; Path=/; HttpOnly")
        respondJson(exchange, 200, JSONObject().put("user", userJson(user)))
    }

    private fun registerDevice(exchange: HttpExchange, user: User) {
        val installId = readJson(exchange).optString("install_id")
        val deviceId = deviceIds.computeIfAbsent("${user.id}/$installId") { "device-" + UUID.randomUUID() }
        deviceOwners[deviceId] = user.id
        respondJson(exchange, 200, JSONObject().put("device_id", deviceId))
    }

    private fun bootstrap(exchange: HttpExchange, user: User) {
        val subscription = subscriptions[user.email]?.let { status ->
            JSONObject().put("id", "sub-${user.id}").put("plan_code", "monthly").put("provider", "stub")
                .put("status", status).put("period_end", JSONObject.NULL)
        }
        respondJson(
            exchange,
            200,
            JSONObject()
                .put("user", userJson(user))
                .put("subscription", subscription ?: JSONObject.NULL)
                .put("locations", JSONArray(locations))
                .put("tunnel_gateway_endpoint", gatewayEndpoint)
                .put("dns", DNS)
                .put("mtu", MTU)
                .put("min_android_version", "0.1.0")
                .put("min_windows_version", "0.1.0"),
        )
    }

    private fun createTunnelSession(exchange: HttpExchange, user: User) {
        val body = readJson(exchange)
        val deviceId = body.optString("device_id")
        if (deviceOwners[deviceId] != user.id) return error(exchange, 404, "Device not found")
        if (locations.none { it.getString("id") == body.optString("location_id") }) {
            return error(exchange, 404, "Location not found")
        }
        if (subscriptions[user.email] != "active") return error(exchange, 402, "Subscription required")
        val token = randomToken()
        tunnelTokens[token] = deviceId
        respondJson(
            exchange,
            200,
            JSONObject()
                .put("session_id", "session-" + UUID.randomUUID())
                .put("gateway_endpoint", gatewayEndpoint)
                .put("assigned_ip", "10.40.0.${nextHost.getAndIncrement()}")
                .put("dns", DNS)
                .put("mtu", MTU)
                .put("expires_at", Instant.now().plusSeconds(3600).toString())
                .put("tunnel_token", token),
        )
    }

    private fun userJson(user: User) = JSONObject().put("id", user.id).put("email", user.email).put("role", user.role)

    private fun randomToken(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun readJson(exchange: HttpExchange): JSONObject {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun error(exchange: HttpExchange, status: Int, detail: String) =
        respondJson(exchange, status, JSONObject().put("detail", detail))

    private fun respondJson(exchange: HttpExchange, status: Int, body: JSONObject) =
        respond(exchange, status, body.toString(), "application/json")

    private fun respond(exchange: HttpExchange, status: Int, body: String, contentType: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("content-type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        const val DNS = "10.40.0.1"
        const val MTU = 1280
    }
}

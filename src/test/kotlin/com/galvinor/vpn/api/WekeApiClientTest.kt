/*
 * Checks WekeApiClient and WekeApi over real HTTP against a fresh StubApiServer for each test:
 * login, device registration, bootstrap and tunnel-session creation. It also covers the error
 * path, where the server's status and detail come back as a WekeApiException. Every call after
 * login needs the session token that login returns, so the helpers chain. The last test calls
 * WekeApi's URL and cookie helpers directly, without the server.
 */
package com.galvinor.vpn.api

import com.galvinor.vpn.stubs.StubApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class WekeApiClientTest {
    private val server = StubApiServer()
    private val client = WekeApiClient(WekeApi(server.baseUrl))

    @After
    fun stopServer() = server.close()

    private fun signIn() = client.login("alice@example.com", "alice-password")

    private fun registeredDevice(token: String) =
        client.registerDevice(token, RegisterDeviceRequest(install_id = "install-1", device_name = "Pixel", app_version = "0.1.1"))

    @Test
    fun loginTakesTheSessionCookieAndTheUser() {
        val login = signIn()
        assertEquals("alice@example.com", login.response.user.email)
        // The server makes tokens from 24 random bytes written as two hex digits each, which gives
        // 48 digits.
        assertTrue(login.sessionToken.matches(Regex("[0-9a-f]{48}")))
    }

    @Test
    fun registerDeviceGivesTheSameIdForTheSameInstall() {
        val token = signIn().sessionToken
        val device = registeredDevice(token)
        assertTrue(device.device_id.startsWith("device-"))
        // The same user and install_id give an equal response, with the same device id.
        assertEquals(device, registeredDevice(token))
    }

    @Test
    fun bootstrapListsLocationsWithoutASubscription() {
        val bootstrap = client.bootstrap(signIn().sessionToken)
        assertEquals(listOf("Frankfurt", "Amsterdam", "New York"), bootstrap.locations.map { it.name })
        assertEquals("DE", bootstrap.locations.first().country)
        assertNull(bootstrap.subscription)
    }

    @Test
    fun createTunnelSessionOnceTheSubscriptionIsActive() {
        val token = signIn().sessionToken
        val request = TunnelSessionRequest(device_id = registeredDevice(token).device_id, location_id = "loc-nl", app_version = "0.1.1")
        // The server checks the device and location before the subscription, so a 402 here shows
        // those two were valid.
        assertApiError(402, "Subscription required") { client.createTunnelSession(token, request) }

        // The server only echoes this endpoint; nothing connects to it.
        server.gatewayEndpoint = "127.0.0.1:4443"
        server.subscriptions["alice@example.com"] = "active"
        val session = client.createTunnelSession(token, request)
        assertEquals("127.0.0.1:4443", session.gateway_endpoint)
        assertTrue(session.assigned_ip.startsWith("10.40.0."))
        assertTrue(session.tunnel_token.isNotBlank())
    }

    @Test
    fun wrongPasswordGivesTheApiDetail() {
        assertApiError(401, "Invalid email or password") { client.login("alice@example.com", "nope") }
    }

    @Test
    fun sessionTokenIsTheSessionCookieAlone() {
        val api = WekeApi("https://vpn.example/api/")
        // A trailing slash on the base URL is not doubled when a path is appended.
        assertEquals("https://vpn.example/api/auth/login", api.loginUrl())
        // Among several Set-Cookie headers, only the weke_session cookie's value is taken, without
        // its attributes.
        assertEquals(
            "abc",
            api.extractSessionToken(listOf("theme=dark; Path=/", "weke_session=abc; Path=/; HttpOnly")),
        )
        // An empty cookie value gives null.
        assertNull(api.extractSessionToken(listOf("weke_session=; Path=/")))
    }

    private fun assertApiError(status: Int, message: String, call: () -> Unit) {
        try {
            call()
            // fail throws AssertionError, which the catch below does not take, so a call that
            // succeeds fails the test.
            fail("expected WekeApiException $status")
        } catch (error: WekeApiException) {
            assertEquals(status, error.statusCode)
            assertEquals(message, error.message)
        }
    }
}

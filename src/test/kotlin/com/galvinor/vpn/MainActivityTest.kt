/*
 * Drives MainActivity under Robolectric against a StubApiServer and a StubGateway on local ports.
 * The helpers build on each other: launch starts the activity with extras pointing at those
 * servers, signedInWithSubscription activates a user and signs in, and connected also skips the
 * consent prompt and clicks Connect. The activity's network work runs on its own threads and posts
 * results to the main looper, so each step that follows such work waits with waitUntil before
 * asserting.
 */
package com.galvinor.vpn

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import com.galvinor.vpn.state.AuthSessionState
import com.galvinor.vpn.state.VpnUiState
import com.galvinor.vpn.stubs.StubApiServer
import com.galvinor.vpn.stubs.StubGateway
import com.galvinor.vpn.tunnel.WekeVpnService
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own servers.
     */
    private val api = StubApiServer()
    /**
     * The API server names this endpoint in the tunnel sessions it issues, so it is set as soon as
     * the gateway exists.
     */
    private val gateway = StubGateway(api).also { api.gatewayEndpoint = it.endpoint }

    @After
    fun stopStandIns() {
        // Both servers are closed after each test, which releases their ports.
        gateway.close()
        api.close()
    }

    private fun launch(healthUrl: String = api.ipUrl): MainActivity {
        // Started as the launcher starts it, from the manifest.
        val context = RuntimeEnvironment.getApplication()
        // The !! fails the test at once if the manifest declares no launcher activity for the
        // package.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .putExtra(MainActivity.EXTRA_API_BASE_URL, api.baseUrl)
            .putExtra(MainActivity.EXTRA_HEALTH_URL, healthUrl)
        // setup runs the activity through its lifecycle until it is visible, so onCreate has built
        // every view before a test touches one.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun MainActivity.signIn(email: String, password: String) {
        emailField.setText(email)
        passwordField.setText(password)
        signInButton.performClick()
    }

    private fun signedInWithSubscription(healthUrl: String = api.ipUrl): MainActivity {
        // The subscription is set before signing in because bootstrap, fetched during sign-in,
        // decides between Disconnected and SubscriptionRequired.
        api.subscriptions["alice@example.com"] = "active"
        return launch(healthUrl).apply {
            signIn("alice@example.com", "alice-password")
            // This waits for the enabled button as well as the state, so a click right after the
            // wait takes effect.
            waitUntil { vpnState == VpnUiState.Disconnected && connectButton.isEnabled }
        }
    }

    /** Connects without a consent prompt and waits for the health check's answer. */
    private fun connected(healthUrl: String = api.ipUrl): MainActivity {
        // A null prepare result makes VpnService.prepare report that consent is already given, so
        // connect goes straight to startTunnel.
        ShadowVpnService.setPrepareResult(null)
        return signedInWithSubscription(healthUrl).apply {
            connectButton.performClick()
            // Accepting either health outcome lets the unreachable-URL test reuse this helper.
            waitUntil { vpnState is VpnUiState.Connected || vpnState is VpnUiState.ConnectedButNoInternet }
        }
    }

    @Test
    fun signInListsLocationsAndNeedsASubscription() {
        val activity = launch()
        activity.signIn("alice@example.com", "alice-password")
        // No subscription was set, so sign-in ends in SubscriptionRequired with the server's three
        // locations listed.
        waitUntil { activity.vpnState == VpnUiState.SubscriptionRequired }
        assertTrue(activity.authState is AuthSessionState.SignedIn)
        assertEquals(3, activity.locationList.childCount)
        assertEquals("Subscription required", activity.statusText.text.toString())
        assertFalse(activity.connectButton.isEnabled)
    }

    @Test
    fun wrongPasswordOrEmptyFieldShowsTheApiMessage() {
        val activity = launch()
        activity.signIn("alice@example.com", "wrong")
        // The wrong password reaches the server, and its 401 detail appears as the status.
        waitUntil { activity.statusText.text.toString() == "Invalid email or password" }
        activity.signIn("", "alice-password")
        // A blank email gets the server's 400 detail instead.
        waitUntil { activity.statusText.text.toString() == "Email and password are required" }
        // Neither login succeeded, so the SignedIn assignment never ran.
        assertEquals(AuthSessionState.SignedOut, activity.authState)
    }

    @Test
    fun connectStartsTheServiceWithTheSessionAndChecksHealth() {
        val activity = connected()
        // This is the intent that startTunnel passed to startService.
        val started = shadowOf(activity).nextStartedService
        assertEquals(ComponentName(activity, WekeVpnService::class.java), started.component)
        assertEquals(gateway.endpoint, started.getStringExtra(WekeVpnService.EXTRA_GATEWAY_ENDPOINT))
        assertTrue(started.getStringExtra(WekeVpnService.EXTRA_TUNNEL_TOKEN)!!.isNotBlank())
        assertTrue(started.getStringExtra(WekeVpnService.EXTRA_DEVICE_ID)!!.startsWith("device-"))
        // A fresh server gives out host 2 first, so the first session gets 10.40.0.2. The server's
        // MTU is 1280.
        assertEquals("10.40.0.2", started.getStringExtra(WekeVpnService.EXTRA_ASSIGNED_IP))
        assertEquals(1280, started.getIntExtra(WekeVpnService.EXTRA_MTU, 0))
        // The status shows the address that the server's /ip endpoint returned for a loopback
        // caller.
        assertEquals("Connected: 127.0.0.1", activity.statusText.text.toString())
    }

    @Test
    fun consentNeededAsksThenStartsOnceGranted() {
        // A non-null prepare result makes connect ask for consent instead of starting the service.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.CONSENT"))
        val activity = signedInWithSubscription()
        activity.connectButton.performClick()
        waitUntil { activity.vpnState == VpnUiState.PermissionNeeded }
        val request = shadowOf(activity).nextStartedActivityForResult
        // No service starts before consent is given.
        assertNull(shadowOf(activity).nextStartedService)

        // Feeding RESULT_OK back runs onActivityResult, which calls startTunnel with the kept
        // session.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(WekeVpnService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        waitUntil { activity.vpnState is VpnUiState.Connected }
    }

    @Test
    fun unreachableHealthUrlGivesConnectedButNoInternet() {
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the health request fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        val activity = connected("http://127.0.0.1:$closedPort/ip")
        // The failure reason carries the health check's prefix.
        assertTrue((activity.vpnState as VpnUiState.ConnectedButNoInternet).reason.startsWith("HTTPS check failed"))
    }

    @Test
    fun disconnectStopsTheService() {
        val activity = connected()
        activity.disconnectButton.performClick()
        // disconnect runs synchronously, so the stop and the new state are checked without
        // waiting.
        assertEquals(WekeVpnService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        assertEquals(VpnUiState.Disconnected, activity.vpnState)
    }
}

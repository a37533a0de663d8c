/*
 * Drives a single screen through sign-in, device registration, choosing a location and starting or
 * stopping the tunnel service. signIn logs in, registers this install and fetches bootstrap data
 * in one background task, then fills the location list and picks between Disconnected and
 * SubscriptionRequired. connect asks the API for a tunnel session and keeps it in launchSession;
 * startTunnel then passes it to WekeVpnService as intent extras, either at once or after the
 * system VPN consent screen. The token, device id and launch session are assigned only inside
 * runOnUiThread blocks, and every state change goes through show, which also sets which buttons
 * work.
 */
package com.galvinor.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import com.galvinor.vpn.api.RegisterDeviceRequest
import com.galvinor.vpn.api.TunnelSessionRequest
import com.galvinor.vpn.api.WekeApi
import com.galvinor.vpn.api.WekeApiClient
import com.galvinor.vpn.state.AuthSessionState
import com.galvinor.vpn.state.VpnUiState
import com.galvinor.vpn.tunnel.TunnelHealth
import com.galvinor.vpn.tunnel.WekeVpnService
import java.io.IOException
import java.util.UUID

/**
 * Sign in, pick a location, connect and disconnect. Views are built in code; network calls run on
 * plain threads and their results come back on the UI thread.
 */
class MainActivity : Activity() {
    /**
     * Built in onCreate, so nothing may call it before onCreate has run.
     */
    private lateinit var api: WekeApiClient
    private lateinit var healthUrl: String
    /**
     * Null until a login succeeds; connect returns early while it is null.
     */
    private var sessionToken: String? = null
    /**
     * Set only after registration succeeds, so if login works but registration throws, the token
     * is set while this stays null and connect still does nothing.
     */
    private var deviceId: String? = null
    /**
     * Kept so that startTunnel can run later from onActivityResult, after the consent screen, with
     * the same session.
     */
    private var launchSession: VpnLaunchSession? = null

    /**
     * Tests in the same module can read both states, but only this class can change them.
     */
    internal var authState: AuthSessionState = AuthSessionState.SignedOut
        private set
    internal var vpnState: VpnUiState = VpnUiState.Disconnected
        private set

    /**
     * Internal so tests can fill the fields, click the buttons and read the status.
     */
    internal lateinit var emailField: EditText
    internal lateinit var passwordField: EditText
    internal lateinit var signInButton: Button
    internal lateinit var statusText: TextView
    internal lateinit var locationList: RadioGroup
    internal lateinit var connectButton: Button
    internal lateinit var disconnectButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An extra on the launching intent overrides each default URL; tests use this to point the
        // activity at local servers.
        api = WekeApiClient(WekeApi(intent.getStringExtra(EXTRA_API_BASE_URL) ?: WekeApi.DEFAULT_BASE_URL))
        healthUrl = intent.getStringExtra(EXTRA_HEALTH_URL) ?: TunnelHealth.DEFAULT_CHECK_URL

        emailField = EditText(this).apply {
            hint = "Email"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        passwordField = EditText(this).apply {
            hint = "Password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        signInButton = Button(this).apply {
            text = "Sign in"
            setOnClickListener { signIn() }
        }
        statusText = TextView(this).apply { text = "Signed out" }
        locationList = RadioGroup(this)
        connectButton = Button(this).apply {
            text = "Connect"
            // Both buttons start disabled, and only show enables them afterwards.
            isEnabled = false
            setOnClickListener { connect() }
        }
        disconnectButton = Button(this).apply {
            text = "Disconnect"
            isEnabled = false
            setOnClickListener { disconnect() }
        }
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The order of this list is the order on screen.
        listOf(emailField, passwordField, signInButton, statusText, locationList, connectButton, disconnectButton)
            .forEach(column::addView)
        setContentView(ScrollView(this).apply { addView(column) })
    }

    private fun signIn() {
        // The field text is read here on the UI thread, before the work moves to a background
        // thread.
        val email = emailField.text.toString()
        val password = passwordField.text.toString()
        inBackground {
            val login = api.login(email, password)
            // This is posted, not waited for; the background thread keeps using login.sessionToken
            // directly, so the next calls do not depend on when this block runs.
            runOnUiThread {
                authState = AuthSessionState.SignedIn(login.response)
                sessionToken = login.sessionToken
            }
            // installId returns the stored id on every launch after the first, so registering
            // again sends the same install_id.
            val device = api.registerDevice(
                login.sessionToken,
                RegisterDeviceRequest(install_id = installId(), device_name = Build.MODEL, app_version = BuildConfig.VERSION_NAME),
            )
            val bootstrap = api.bootstrap(login.sessionToken)
            runOnUiThread {
                deviceId = device.device_id
                // Clearing first makes a second sign-in replace the list instead of appending to
                // it.
                locationList.removeAllViews()
                bootstrap.locations.forEach { location ->
                    locationList.addView(RadioButton(this).apply {
                        // RadioGroup.check and checkedRadioButtonId work by view id, so each
                        // button needs a unique one.
                        id = View.generateViewId()
                        // The location id travels in the tag and is read back in connect.
                        tag = location.id
                        text = "${location.flag_emoji} ${location.name}"
                    })
                }
                // With no locations getChildAt(0) is null, so nothing is checked and connect will
                // return early.
                locationList.getChildAt(0)?.let { locationList.check(it.id) }
                // Only the exact status "active" gives Disconnected, which enables Connect; a null
                // subscription or any other status gives SubscriptionRequired, which disables both
                // buttons.
                show(if (bootstrap.subscription?.status == "active") VpnUiState.Disconnected else VpnUiState.SubscriptionRequired)
            }
        }
    }

    private fun connect() {
        val token = sessionToken ?: return
        val device = deviceId ?: return
        // With nothing checked, checkedRadioButtonId is -1, findViewById returns null and connect
        // returns; a tag that is not a String returns as well. All three early returns leave the
        // status unchanged.
        val locationId = locationList.findViewById<RadioButton>(locationList.checkedRadioButtonId)?.tag as? String ?: return
        inBackground {
            val session = api.createTunnelSession(
                token,
                TunnelSessionRequest(device_id = device, location_id = locationId, app_version = BuildConfig.VERSION_NAME),
            )
            runOnUiThread {
                // This screen always sends allowDebugRawSocket as false.
                launchSession = VpnLaunchSession(
                    gatewayEndpoint = session.gateway_endpoint,
                    tunnelToken = session.tunnel_token,
                    deviceId = device,
                    assignedIp = session.assigned_ip,
                    dns = session.dns,
                    mtu = session.mtu,
                    allowDebugRawSocket = false,
                )
                // prepare returns null when this app already holds VPN consent; otherwise it
                // returns the intent for the system consent screen.
                val consent = VpnService.prepare(this)
                if (consent == null) {
                    startTunnel()
                } else {
                    // PermissionNeeded keeps Connect enabled, so the user can try again after
                    // declining.
                    show(VpnUiState.PermissionNeeded)
                    startActivityForResult(consent, REQUEST_VPN_CONSENT)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as the user declining, leaves the state at PermissionNeeded.
        if (requestCode == REQUEST_VPN_CONSENT && resultCode == RESULT_OK) {
            startTunnel()
        }
    }

    private fun startTunnel() {
        // Returns early when no session was kept, for example when onActivityResult arrives
        // without a prior connect.
        val session = launchSession ?: return
        startService(
            Intent(this, WekeVpnService::class.java)
                .putExtra(WekeVpnService.EXTRA_GATEWAY_ENDPOINT, session.gatewayEndpoint)
                .putExtra(WekeVpnService.EXTRA_TUNNEL_TOKEN, session.tunnelToken)
                .putExtra(WekeVpnService.EXTRA_DEVICE_ID, session.deviceId)
                .putExtra(WekeVpnService.EXTRA_ASSIGNED_IP, session.assignedIp)
                .putExtra(WekeVpnService.EXTRA_DNS, session.dns)
                .putExtra(WekeVpnService.EXTRA_MTU, session.mtu)
                .putExtra(WekeVpnService.EXTRA_ALLOW_DEBUG_RAW_SOCKET, session.allowDebugRawSocket),
        )
        // Connecting is set as soon as the service is asked to start, and the health check picks
        // the final state.
        show(VpnUiState.Connecting)
        inBackground {
            val health = TunnelHealth.check(healthUrl)
            runOnUiThread {
                // The result is applied only while the state is still Connecting. If Disconnect is
                // pressed during the check, the state is Disconnected and a late healthy answer
                // does not switch it back to Connected.
                if (vpnState == VpnUiState.Connecting) {
                    // A null publicIp shows as "Connected: " and a null reason shows as
                    // "Connected, no internet: ".
                    show(
                        if (health.isHealthy) VpnUiState.Connected(health.publicIp.orEmpty())
                        else VpnUiState.ConnectedButNoInternet(health.reason.orEmpty()),
                    )
                }
            }
        }
    }

    private fun disconnect() {
        // The state becomes Disconnected at once, without waiting for the service to stop.
        stopService(Intent(this, WekeVpnService::class.java))
        show(VpnUiState.Disconnected)
    }

    private fun show(state: VpnUiState) {
        vpnState = state
        // The when has no else branch, so every new VpnUiState case needs its own text here before
        // the code compiles.
        statusText.text = when (state) {
            VpnUiState.SubscriptionRequired -> "Subscription required"
            VpnUiState.Disconnected -> "Disconnected"
            VpnUiState.PermissionNeeded -> "VPN permission needed"
            VpnUiState.Connecting -> "Connecting…"
            is VpnUiState.Connected -> "Connected: ${state.publicIp}"
            is VpnUiState.ConnectedButNoInternet -> "Connected, no internet: ${state.reason}"
        }
        // Examples: Connecting enables only Disconnect, and SubscriptionRequired disables both
        // buttons.
        connectButton.isEnabled = state == VpnUiState.Disconnected || state == VpnUiState.PermissionNeeded
        disconnectButton.isEnabled = state == VpnUiState.Connecting || state is VpnUiState.Connected ||
            state is VpnUiState.ConnectedButNoInternet
    }

    private fun installId(): String {
        // The first call stores a random UUID with apply, which writes in the background; every
        // later call returns the stored value.
        val preferences = getSharedPreferences("weke_vpn", MODE_PRIVATE)
        return preferences.getString(KEY_INSTALL_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_INSTALL_ID, it).apply() }
    }

    /** Runs [work] on a plain thread; a network or API failure shows its message. */
    private fun inBackground(work: () -> Unit) {
        // Only IOException is caught here; the tests show API errors reaching the status text this
        // way.
        Thread {
            try {
                work()
            } catch (error: IOException) {
                // Only the text changes: vpnState and the buttons keep their previous values, and
                // a null message leaves the text empty.
                runOnUiThread { statusText.text = error.message }
            }
        }.start()
    }

    companion object {
        /**
         * The tests set these extras to reach their local servers.
         */
        const val EXTRA_API_BASE_URL = "api_base_url"
        const val EXTRA_HEALTH_URL = "health_url"
        private const val KEY_INSTALL_ID = "install_id"
        /**
         * onActivityResult matches this code to recognise the consent screen's answer.
         */
        private const val REQUEST_VPN_CONSENT = 1
    }
}

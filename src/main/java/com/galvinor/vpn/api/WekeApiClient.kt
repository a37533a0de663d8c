/*
 * Calls the Weke VPN HTTP API over HttpURLConnection and turns its JSON replies into typed
 * results. Login reads a session token from the reply headers, and the other public calls take
 * such a token and send it as an authorization header. Every call goes through the private request
 * helper. That helper sets the timeouts and JSON headers, writes an optional UTF-8 body, and
 * throws WekeApiException for any status outside 200..299. The parsers read required fields with
 * getString, so a missing key raises a JSONException instead of producing a partial result.
 */
package com.galvinor.vpn.api

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every URL, request body, header value and token lookup comes from api, whose default is built
 * from a fixed base URL.
 */
class WekeApiClient(
    private val api: WekeApi = WekeApi("https://vpn.service.example/api"),
) {
    fun login(email: String, password: String): LoginSession {
        val response = request("POST", api.loginUrl(), api.loginBody(email, password))
        // A 2xx reply without a session token still fails, and the exception then carries that
        // success status code.
        val sessionToken = api.extractSessionToken(response.headers)
            ?: throw WekeApiException(response.statusCode, "Login did not return a Weke VPN session")
        return LoginSession(parseLoginResponse(response.body), sessionToken)
    }

    fun registerDevice(sessionToken: String, request: RegisterDeviceRequest): RegisterDeviceResponse {
        val response = request("POST", api.devicesUrl(), api.registerDeviceBody(request), sessionToken)
        return JSONObject(response.body).let {
            // Only device_id is read from the reply; any other fields are ignored.
            RegisterDeviceResponse(device_id = it.getString("device_id"))
        }
    }

    fun bootstrap(sessionToken: String): BootstrapResponse {
        val response = request("GET", api.bootstrapUrl(), sessionToken = sessionToken)
        return parseBootstrapResponse(response.body)
    }

    fun createTunnelSession(sessionToken: String, request: TunnelSessionRequest): TunnelSessionResponse {
        val response = request("POST", api.tunnelSessionsUrl(), api.tunnelSessionBody(request), sessionToken)
        return parseTunnelSessionResponse(response.body)
    }

    private fun request(method: String, url: String, body: String? = null, sessionToken: String? = null): ApiHttpResponse {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("accept", "application/json")
            setRequestProperty("content-type", "application/json")
            if (sessionToken != null) {
                setRequestProperty("authorization", api.authorizationHeader(sessionToken))
            }
            // doOutput is enabled only when there is a body, because HttpURLConnection turns a GET
            // with doOutput set into a POST.
            if (body != null) {
                doOutput = true
            }
        }
        try {
            if (body != null) {
                BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use {
                    it.write(body)
                }
            }

            // Reading responseCode sends the request and waits for the status line, so the body
            // must be fully written and closed before this point.
            val statusCode = connection.responseCode
            // The body is read before the status check so that an error reply's text can go into
            // the exception message.
            val responseBody = connection.readResponseBody()
            if (statusCode !in 200..299) {
                throw WekeApiException(statusCode, readableError(statusCode, responseBody))
            }
            return ApiHttpResponse(
                statusCode = statusCode,
                body = responseBody,
                headers = connection.headerFields,
            )
        } finally {
            // disconnect runs on success and on failure; the header map is read into the returned
            // value before this runs.
            connection.disconnect()
        }
    }

    private fun parseLoginResponse(body: String): LoginResponse {
        val root = JSONObject(body)
        val user = root.getJSONObject("user")
        return LoginResponse(
            user = AuthUser(
                id = user.getString("id"),
                email = user.getString("email"),
                role = user.getString("role"),
            ),
        )
    }

    private fun parseBootstrapResponse(body: String): BootstrapResponse {
        val root = JSONObject(body)
        val locations = root.getJSONArray("locations").toBootstrapLocations()
        // isNull is true both for a missing key and for a JSON null, so either case gives a null
        // subscription.
        val subscription = if (root.isNull("subscription")) {
            null
        } else {
            val value = root.getJSONObject("subscription")
            BootstrapSubscription(
                id = value.getString("id"),
                plan_code = value.getString("plan_code"),
                provider = value.getString("provider"),
                status = value.getString("status"),
                // The API may send an empty string or a literal "null" instead of omitting the field
                period_end = value.optString("period_end").takeIf { it.isNotBlank() && it != "null" },
            )
        }
        val user = root.getJSONObject("user")
        return BootstrapResponse(
            user = BootstrapUser(
                id = user.getString("id"),
                email = user.getString("email"),
                role = user.getString("role"),
            ),
            subscription = subscription,
            locations = locations,
            tunnel_gateway_endpoint = root.getString("tunnel_gateway_endpoint"),
            dns = root.getString("dns"),
            mtu = root.optInt("mtu", TunnelSessionResponse.DEFAULT_MTU),
            min_android_version = root.getString("min_android_version"),
            min_windows_version = root.getString("min_windows_version"),
        )
    }

    private fun parseTunnelSessionResponse(body: String): TunnelSessionResponse {
        val root = JSONObject(body)
        return TunnelSessionResponse(
            session_id = root.getString("session_id"),
            gateway_endpoint = root.getString("gateway_endpoint"),
            assigned_ip = root.getString("assigned_ip"),
            dns = root.getString("dns"),
            mtu = root.optInt("mtu", TunnelSessionResponse.DEFAULT_MTU),
            expires_at = root.getString("expires_at"),
            tunnel_token = root.getString("tunnel_token"),
        )
    }

    /**
     * Keeps the array order, and an empty array gives an empty list.
     */
    private fun JSONArray.toBootstrapLocations(): List<BootstrapLocation> =
        (0 until length()).map { index ->
            getJSONObject(index).let {
                BootstrapLocation(
                    id = it.getString("id"),
                    code = it.getString("code"),
                    name = it.getString("name"),
                    country = it.getString("country"),
                    flag_emoji = it.getString("flag_emoji"),
                )
            }
        }

    private fun HttpURLConnection.readResponseBody(): String {
        // Error responses are only readable through the error stream
        val stream = try {
            inputStream
        } catch (_: IOException) {
            // errorStream can be null when there is no error body, and the elvis then yields an
            // empty string.
            errorStream
        } ?: return ""
        return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
    }

    /**
     * Prefers a non-blank detail, then a non-blank error, then the raw body. For example,
     * {"detail":"","error":"expired"} gives "expired", and an HTML page fails JSON parsing and is
     * returned as is.
     */
    private fun readableError(statusCode: Int, body: String): String {
        if (body.isBlank()) return "Weke VPN API returned $statusCode"
        return try {
            val root = JSONObject(body)
            root.optString("detail").takeIf { it.isNotBlank() }
                ?: root.optString("error").takeIf { it.isNotBlank() }
                ?: body
        } catch (_: Exception) {
            body
        }
    }
}

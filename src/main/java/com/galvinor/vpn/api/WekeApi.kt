/*
 * Builds the client API's endpoint URLs, JSON request bodies and bearer header, and pulls the
 * session token out of response headers; it sends no requests itself. Each URL is the normalized
 * base URL plus a fixed path, and the string extractSessionToken returns fits the sessionToken
 * parameter of authorizationHeader.
 */
package com.galvinor.vpn.api

import org.json.JSONObject

class WekeApi(
    private val baseUrl: String
) {
    fun baseUrl(): String = baseUrl.trimEnd('/')

    fun loginUrl(): String = endpoint("/auth/login")

    fun devicesUrl(): String = endpoint("/client/devices")

    fun bootstrapUrl(): String = endpoint("/client/bootstrap")

    fun tunnelSessionsUrl(): String = endpoint("/client/tunnel-sessions")

    fun loginBody(email: String, password: String): String {
        // Built by hand with JSONObject.quote escaping each value; the email is trimmed but the
        // password is sent exactly as given.
        return "{\"email\":${JSONObject.quote(email.trim())},\"password\":${JSONObject.quote(password)}}"
    }

    fun registerDeviceBody(request: RegisterDeviceRequest): String {
        return JSONObject()
            .put("platform", request.platform)
            .put("install_id", request.install_id)
            .put("device_name", request.device_name)
            .put("app_version", request.app_version)
            .toString()
    }

    fun tunnelSessionBody(request: TunnelSessionRequest): String {
        return JSONObject()
            .put("device_id", request.device_id)
            .put("location_id", request.location_id)
            .put("platform", request.platform)
            .put("app_version", request.app_version)
            .toString()
    }

    fun authorizationHeader(sessionToken: String): String {
        // Whitespace around the token is dropped before the Bearer prefix is added.
        return "Bearer ${sessionToken.trim()}"
    }

    // Takes the value of the first session cookie found; a blank value yields null.
    fun extractSessionToken(setCookieHeaders: List<String>): String? {
        // Segments from all headers are scanned in order and matched by case-sensitive prefix;
        // "weke_session=abc; Path=/" yields "abc".
        return setCookieHeaders
            .asSequence()
            .flatMap { header -> header.split(';').asSequence() }
            .map { segment -> segment.trim() }
            .firstOrNull { segment -> segment.startsWith(SESSION_COOKIE_NAME) }
            ?.substringAfter('=')
            ?.takeIf { it.isNotBlank() }
    }

    fun extractSessionToken(headerFields: Map<String, List<String>>): String? {
        // The header name is matched case-insensitively and only the first matching entry is used;
        // with no match the list is empty, so the result is null.
        val setCookieHeaders = headerFields.entries
            .firstOrNull { (name, _) -> name.equals("Set-Cookie", ignoreCase = true) }
            ?.value
            .orEmpty()
        return extractSessionToken(setCookieHeaders)
    }

    private fun endpoint(path: String): String {
        return baseUrl() + path
    }

    companion object {
        const val DEFAULT_BASE_URL: String = "https://vpn.example/api"
        private const val SESSION_COOKIE_NAME: String = "weke_session"
    }
}

/*
 * Holds an HTTP reply's status code, body text and multi-valued headers.
 */
package com.galvinor.vpn.api

data class ApiHttpResponse(
    val statusCode: Int,
    val body: String,
    val headers: Map<String, List<String>>,
)

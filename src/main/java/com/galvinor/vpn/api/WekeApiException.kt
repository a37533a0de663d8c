/*
 * IOException subtype that keeps the HTTP status code alongside the message.
 */
package com.galvinor.vpn.api

import java.io.IOException

class WekeApiException(
    val statusCode: Int,
    message: String,
) : IOException(message)

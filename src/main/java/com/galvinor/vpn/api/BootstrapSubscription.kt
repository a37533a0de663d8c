/*
 * Describes a subscription's plan, provider and status; period_end may be null.
 */
package com.galvinor.vpn.api

data class BootstrapSubscription(
    val id: String,
    val plan_code: String,
    val provider: String,
    val status: String,
    val period_end: String?,
)

package com.galvinor.vpn;

/**
 * Minimal R class.
 */
public final class R {
    private R() {}
}

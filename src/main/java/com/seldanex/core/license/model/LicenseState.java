package com.seldanex.core.license.model;

import app.gallarel.net.c_2;

import v1.a_2;

public enum LicenseState {
    UNREGISTERED,
    TRIAL,
    EXPIRED,
    LICENSED,
    REVOKED,
    MIGRATED,
    REFUNDED;

    private static final a_2 $ENTRIES = c_2.r(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }

    /**
     * UNREGISTERED also gets the purchase guide. TRIAL, LICENSED and MIGRATED do not.
     */
    public final boolean getNeedsPurchaseGuide() {
        return this == EXPIRED || this == REVOKED || this == REFUNDED || this == UNREGISTERED;
    }
}

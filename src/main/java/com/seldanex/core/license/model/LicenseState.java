package com.seldanex.core.license.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Lists the license states. getNeedsPurchaseGuide is true for EXPIRED, REVOKED, REFUNDED and
 * UNREGISTERED, and false for TRIAL, LICENSED and MIGRATED.
 */
public enum LicenseState {
    UNREGISTERED,
    TRIAL,
    EXPIRED,
    LICENSED,
    REVOKED,
    MIGRATED,
    REFUNDED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final boolean getNeedsPurchaseGuide() {
        return this == EXPIRED || this == REVOKED || this == REFUNDED || this == UNREGISTERED;
    }
}

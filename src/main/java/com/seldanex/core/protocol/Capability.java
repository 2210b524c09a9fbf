package com.seldanex.core.protocol;

/**
 * Holds four capability identifiers as string constants. The private constructor makes INSTANCE
 * the only object of this class.
 */
public final class Capability {
    public static final Capability INSTANCE = new Capability();
    public static final String BLE_CLIENT = "ble_client";
    public static final String BLE_SERVER = "ble_server";
    public static final String NET_CHANNEL = "net_channel";
    public static final String LOCATION_INJECTION = "location_injection";

    private Capability() {
    }
}

/*
 * Constants for a Bluetooth GATT profile. They give the service UUID, five characteristic UUIDs
 * and one descriptor UUID. There is also a manufacturer id and a four-byte magic value for
 * advertising.
 */
package com.seldanex.core.protocol;

public final class GattUuids {
    public static final byte[] ADV_BRAND_MAGIC = {88, 83, 117, 105};
    /**
     * The characteristic UUIDs share the service UUID's form and differ only in the first group,
     * from 0002 to 0006, while the service uses 0001.
     */
    public static final String CHAR_CHANNEL_STATUS = "1b0e0004-7d3b-4f2a-9e8c-1234567890ab";
    public static final String CHAR_DEVICE_INFO = "1b0e0005-7d3b-4f2a-9e8c-1234567890ab";
    public static final String CHAR_HEARTBEAT = "1b0e0003-7d3b-4f2a-9e8c-1234567890ab";
    public static final String CHAR_LOCATION_DATA = "1b0e0002-7d3b-4f2a-9e8c-1234567890ab";
    public static final String CHAR_PAIRING = "1b0e0006-7d3b-4f2a-9e8c-1234567890ab";
    public static final String DESCRIPTOR_CCCD = "00002902-0000-1000-8000-00805f9b34fb";
    public static final GattUuids INSTANCE = new GattUuids();
    public static final int ADV_MANUFACTURER_ID = 65535;
    public static final String SERVICE_GPS_LOCATION = "1b0e0001-7d3b-4f2a-9e8c-1234567890ab";

    private GattUuids() {
    }

    /**
     * Returns the same array object each time, not a copy.
     */
    public final byte[] getADV_BRAND_MAGIC() {
        return ADV_BRAND_MAGIC;
    }
}

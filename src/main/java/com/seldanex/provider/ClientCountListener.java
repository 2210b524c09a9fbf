package com.seldanex.provider;

import app.ble.BleSharingServer;
import app.media.TaskHandler;

/**
 * NetShareServer.clientCountListener: told the LAN client count whenever a client joins or leaves, it tells
 * the BLE server whether the network channel now carries the car (TaskHandler kind 14).
 */
public final class ClientCountListener {
    public final void onClientCountChanged(int count) {
        TaskHandler handler = BleSharingServer.sharedTaskHandler;
        if (handler != null) {
            handler.invoke(Boolean.valueOf(count > 0));
        }
    }
}

package com.seldanex.provider;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.gallarel.net.NetShareUtils;
import app.license.BaseUrlConfig;
import app.license.BaseUrlMode;
import app.media.TaskHandler;
import app.net.NetShareServer;
import app.toolbox.install.BluetoothStateReceiver;
import app.toolbox.install.SharingManager;
import discovery.ServiceDiscovery;
import app.location.LocationPusher;

/**
 * The application: at start it sets up the process-wide parts of the app.
 */
public final class GpsApp extends Application {
    private final LocationPusher locationPusher = new LocationPusher();
    private NetShareServer netShareServer;

    @Override
    public void onCreate() {
        super.onCreate();
        NetShareUtils.appContext = this;
        // The license server's address: the one saved by the toolbox setting or by discovery, else the default.
        BaseUrlConfig.prefs = getSharedPreferences("gallarel_license", MODE_PRIVATE);
        BaseUrlConfig.baseUrl = BaseUrlConfig.prefs.getString("base_url", null);
        String baseUrlSource = BaseUrlConfig.prefs.getString("base_url_src", null);
        BaseUrlConfig.source = BaseUrlConfig.baseUrl != null && baseUrlSource != null ? BaseUrlMode.valueOf(baseUrlSource) : BaseUrlMode.DEFAULT;
        ServiceDiscovery.start(this);
        // The LAN share server lives as long as the app: the car finds it over NSD and pairs by PIN.
        netShareServer = new NetShareServer(this);
        netShareServer.mediaCommandHandler = new TaskHandler(12, this);
        netShareServer.clientCountListener = new ClientCountListener();
        try {
            if (!netShareServer.startServer()) {
                Log.w("GallaRelNet", "net: 端口 8765-8769 均被占用，局域网共享未启动");
            }
        } catch (Exception e) {
            Log.w("GallaRelNet", "net: 局域网共享启动失败", e);
        }
        SharingManager.context = this;
        ContextCompat.registerReceiver(this, new BluetoothStateReceiver(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onTerminate() {
        netShareServer.stopServer();
        super.onTerminate();
    }

    public NetShareServer getNetShareServer() {
        return netShareServer;
    }

    public LocationPusher getLocationPusher() {
        return locationPusher;
    }
}

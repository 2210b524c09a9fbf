package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import binder.TelemetryFeatures;

import com.google.android.gms.common.internal.a_2;

import popup.ClientConfig;

import features.Feature;

import app.transport.ClientRequest;

import logging.LoggingOptions;

/**
 * 客户端遥测服务的 Binder 客户端。
 */
public final class TelemetryServiceClient extends a_2 {

    public final LoggingOptions options;

    public TelemetryServiceClient(Context context, Looper looper, ClientConfig clientConfig, LoggingOptions options, ClientRequest connectionCallbacks, ClientRequest connectionFailedListener) {
        super(context, looper, 270, clientConfig, connectionCallbacks, connectionFailedListener);
        this.options = options;
    }

    @Override
    public final int m() {
        return 203400000;
    }

    @Override
    public final IInterface n(IBinder iBinder) {
        TelemetryServiceProxy proxy;
        // A null binder gives a null interface.
        if (iBinder == null) {
            return null;
        }
        // A binder in the same process returns its local object directly. Otherwise calls go
        // through a proxy built with the same descriptor string that r() returns.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (queryLocalInterface instanceof TelemetryServiceProxy) {
            proxy = (TelemetryServiceProxy) queryLocalInterface;
        } else {
            proxy = new TelemetryServiceProxy(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 0);
        }
        return proxy;
    }

    @Override
    public final Feature[] o() {
        return TelemetryFeatures.ALL;
    }

    @Override
    public final Bundle p() {
        // getClass acts only as a null check on options. The bundle returned is always empty.
        this.options.getClass();
        return new Bundle();
    }

    @Override
    public final String r() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String s() {
        // Action used to locate the service to bind.
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final boolean t() {
        // Always true for this client.
        return true;
    }
}

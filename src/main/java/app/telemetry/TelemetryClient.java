package app.telemetry;

import android.content.Context;

import features.ClientKey;

import apiclient.ApiOptions;
import apiclient.ApiSettings;
import apiclient.LocationApiClient;

import api.ToStringHelper;

import builders.ClientBuilder;

/**
 * Telemetry TelemetryClient（封装 Api 类）。
 */
public final class TelemetryClient extends LocationApiClient {

    /**
     * One API descriptor is shared by every client. It is built once from its name, builder and
     * key.
     */
    public static final ToStringHelper API;

    static {
        ClientKey clientKey = new ClientKey();
        ClientBuilder builder = new ClientBuilder(2);
        API = new ToStringHelper("ClientTelemetry.API", builder, clientKey);
    }

    public TelemetryClient(Context context, ToStringHelper api, ApiOptions options, ApiSettings settings) {
        super(context, api, options, settings);
    }
}

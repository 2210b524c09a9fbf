/*
 * Immutable value describing one device by host, port, connection state, model and banner.
 * Equality covers all five fields.
 */
package adb;

import java.util.Objects;

public final class AdbDevice {

    public final String host;
    public final int port;
    public final ConnectionState status;
    public final String model;
    public final String banner;

    public AdbDevice(String host, int port, ConnectionState status, String model, String banner) {
        this.host = host;
        this.port = port;
        this.status = status;
        this.model = model;
        this.banner = banner;
    }

    /**
     * Joins host and port with a colon; for example, host "tv" and port 5555 give "tv:5555".
     */
    public final String getAddress() {
        return host + ':' + port;
    }

    public final String getHost() {
        return host;
    }

    public final int getPort() {
        return port;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AdbDevice)) return false;
        AdbDevice o = (AdbDevice) other;
        if (!Objects.equals(this.host, o.host)) return false;
        if (this.port != o.port) return false;
        if (this.status != o.status) return false;
        if (!Objects.equals(this.model, o.model)) return false;
        return Objects.equals(this.banner, o.banner);
    }

    public int hashCode() {
        // Combines the five field hashes in a multiply-by-31 chain, in the same order that equals
        // compares them.
        return (((((((this.host.hashCode() * 31) + this.port) * 31) + this.status.hashCode()) * 31) + this.model.hashCode()) * 31) + this.banner.hashCode();
    }

    public String toString() {
        return "AdbTarget(host=" + this.host + ", port=" + this.port + ", status=" + this.status + ", model=" + this.model + ", banner=" + this.banner + ")";
    }
}

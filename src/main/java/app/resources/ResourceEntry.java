package app.resources;

import adb.RemoteRef;

/** One resources.arsc entry: adb.RemoteRef whose path is the entry's string value. */
public final class ResourceEntry extends RemoteRef {

    public ResourceEntry(String type, String key, String value) {
        super(type, key, value);
    }

    public final String getValue() {
        return this.path;
    }
}

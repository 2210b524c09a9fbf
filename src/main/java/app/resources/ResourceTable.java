package app.resources;

import java.util.HashMap;

import adb.PrefixIndex;

/** resources.arsc as NetShareUtils.parseResourceTable fills it: adb.PrefixIndex under the parser's names. */
public final class ResourceTable extends PrefixIndex {

    /** Resource id → entry; the same map as entriesById, typed for the parser. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final HashMap<Integer, ResourceEntry> entries = (HashMap) this.entriesById;

    /** "type/key" → string value; the same map as valuesByKey. */
    public final HashMap<String, String> namedValues = this.valuesByKey;
}

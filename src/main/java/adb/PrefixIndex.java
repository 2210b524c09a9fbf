/*
 * Keeps two public maps that callers fill directly. getEntry looks up a RemoteRef by integer id.
 * findByPrefix scans the string map for keys under a "type/prefix" path and returns at most six of
 * their values.
 */
package adb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/** 条目索引：按 id 取条目；按 `type/prefix` 前缀查找值，最多返回 6 条 */
public class PrefixIndex {

    public final HashMap<Integer, RemoteRef> entriesById = new HashMap<>();
    public final HashMap<String, String> valuesByKey = new HashMap<>();

    public final RemoteRef getEntry(int id) {
        // Returns null when the id is absent, since this is a plain HashMap.get.
        return this.entriesById.get(id);
    }

    public final ArrayList<String> findByPrefix(String type, String prefix) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        ArrayList results = new ArrayList(6);
        // For example, type "drawable" and prefix "ic" give the search key "drawable/ic". A key
        // "drawable/ic_home" matches, but the key "drawable/ic" itself does not.
        String search = type + "/" + prefix;
        Iterator iterator = this.valuesByKey.entrySet().iterator();

        while(true) {
            Map.Entry entry;
            String key;
            String value;
            do {
                do {
                    if (!iterator.hasNext()) {
                        return results;
                    }

                    entry = (Map.Entry)iterator.next();
                    key = (String)entry.getKey();
                    value = (String)entry.getValue();
                } while(!key.startsWith(search));
                // 只收比前缀更长的键
            } while(key.length() <= search.length());

            results.add(value);
            // Scanning stops at six results. HashMap iteration order is unspecified, so which six
            // values come back is not defined when more keys match.
            if (results.size() >= 6) {
                return results;
            }
        }
    }
}

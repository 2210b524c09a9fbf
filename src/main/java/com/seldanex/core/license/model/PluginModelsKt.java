package com.seldanex.core.license.model;

import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class PluginModelsKt {
    /**
     * Returns an empty string, never null, for a missing key, for JSON null, and for text where
     * it equals "null" ignoring case.
     */
    static final String txt(JSONObject json, String key) {
        Object value = json.opt(key);
        String text = "";
        if (value != null && !value.equals(JSONObject.NULL)) {
            String raw = value.toString();
            if (!StringsKt.equals(raw, "null", true)) {
                text = raw;
            }
        }
        return text;
    }
}

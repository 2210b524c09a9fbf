package com.seldanex.core.license.model;

import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class PluginModelsKt {
    /**
     * Returns an empty string, never null, for a missing key, for JSON null, and for text where
     * it equals "null" ignoring case.
     */
    static final String txt(JSONObject jSONObject, String str) {
        Object obj = jSONObject.opt(str);
        String string = "";
        if (obj != null && !obj.equals(JSONObject.NULL)) {
            String string2 = obj.toString();
            if (!StringsKt.equals(string2, "null", true)) {
                string = string2;
            }
        }
        return string;
    }
}

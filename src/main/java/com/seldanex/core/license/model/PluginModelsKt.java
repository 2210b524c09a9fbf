package com.seldanex.core.license.model;

import J1.r_2;

import org.json.JSONObject;

public final class PluginModelsKt {
    /**
     * Returns an empty string, never null, for a missing key, for JSON null, and for text where
     * r_2.J0 with "null" is true.
     */
    static final String txt(JSONObject jSONObject, String str) {
        Object obj = jSONObject.opt(str);
        String string = "";
        if (obj != null && !obj.equals(JSONObject.NULL)) {
            String string2 = obj.toString();
            if (!r_2.J0(string2, "null")) {
                string = string2;
            }
        }
        return string;
    }
}

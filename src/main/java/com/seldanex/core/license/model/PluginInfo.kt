/*
 * Holds one plugin's catalog entry and builds it from server JSON. parseList walks the "items"
 * array and hands each object to parse, which fills every field from its key or a fallback
 * default. visibleOn then filters entries by target.
 */
package com.seldanex.core.license.model

import org.json.JSONArray
import org.json.JSONObject

data class PluginInfo(
    val pluginId: String,
    val name: String,
    val intro: String,
    val targets: List<String>,
    val versionCode: Int,
    val size: Long,
    val sha256: String,
    val priceYuan: Double,
    val trialDays: Int,
    val sort: Int,
    val enabled: Boolean,
    val configSchema: String,
    val permissionJson: String,
) {
    /**
     * Any price at or below zero counts as free, including the 0.0 that parse falls back to when
     * price_yuan is unreadable.
     */
    val isFree: Boolean get() = priceYuan <= 0.0

    /** 是否展示给指定纬度端。targets 含 "all" 不做过滤。 */
    fun visibleOn(target: String): Boolean =
        "all" in targets || target in targets

    companion object {

        /**
         * Elements that fail getString are skipped. A missing array, or one left empty after
         * skipping, falls back to a consumer-only list.
         */
        private fun parseTargets(arr: JSONArray?): List<String> {
            if (arr == null) return listOf("consumer") // 服务端未返回时的兜底
            return (0 until arr.length()).mapNotNull { runCatching { arr.getString(it) }.getOrNull() }
                .ifEmpty { listOf("consumer") }
        }

        fun parse(json: JSONObject): PluginInfo? {
            val pid = json.txt("plugin_id")
            // A blank id rejects the whole entry, and parseList then leaves it out.
            if (pid.isBlank()) return null
            return PluginInfo(
                pluginId       = pid,
                name           = json.txt("name").ifBlank { pid },
                intro          = json.txt("intro"),
                targets        = parseTargets(json.optJSONArray("targets")),
                versionCode    = json.optInt("version_code", 1),
                size           = json.optLong("size", 0L),
                sha256         = json.txt("sha256"),
                priceYuan      = runCatching {
                    // A numeric string such as "9.9" is tried first; otherwise the key is read as
                    // a JSON number, with 0.0 as the default.
                    json.txt("price_yuan").toDoubleOrNull() ?: json.optDouble("price_yuan", 0.0)
                }.getOrDefault(0.0),
                trialDays      = json.optInt("trial_days", 0),
                sort           = json.optInt("sort", 100),
                enabled        = runCatching { json.optBoolean("enabled", true) }.getOrDefault(true),
                configSchema   = json.txt("config_schema").ifBlank { "{}" },
                permissionJson = json.txt("permission_json").ifBlank { "[]" },
            )
        }

        fun parseList(json: JSONObject): List<PluginInfo> {
            val arr = json.optJSONArray("items") ?: return emptyList()
            // Elements that are not objects, and any exception thrown by parse, are dropped per
            // item, so one bad entry does not abort the rest.
            return (0 until arr.length()).mapNotNull { i ->
                runCatching { arr.optJSONObject(i)?.let(::parse) }.getOrNull()
            }
        }
    }
}

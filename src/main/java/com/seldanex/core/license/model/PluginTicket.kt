/*
 * Turns a JSON download-ticket object into a PluginTicket. Tickets without a plugin id or path are
 * rejected, and other missing fields get defaults. The full download address is rebuilt on every
 * read by putting the configured base URL in front of the relative path.
 */
package com.seldanex.core.license.model

import app.license.BaseUrlConfig
import org.json.JSONObject

/**
 * 插件下载凭证。
 *
 * [path] 为相对路径，拼接 baseUrl 成完整下载地址。
 */
data class PluginTicket(
    val pluginId: String,
    val target: String,
    val versionCode: Int,
    val size: Long,
    val sha256: String,
    val suggestedName: String,
    val exp: Long,
    val sig: String,
    val ttl: Long,
    val path: String
) {
    /** 完整下载地址 = baseUrl + path。 */
    val downloadUrl: String get() = BaseUrlConfig.getBaseUrl() + path

    companion object {
        fun parse(json: JSONObject): PluginTicket? {
            val pluginId = json.txt("plugin_id")
            val path = json.txt("path")
            // Returns null instead of a ticket when either required field is blank, so callers
            // must handle a missing ticket.
            if (pluginId.isBlank() || path.isBlank()) return null
            val target = json.txt("target").let { if (it.isBlank()) "consumer" else it }
            val size = json.optLong("size", 0L)
            val sha256 = json.txt("sha256")
            // Without a suggested name, the file name is the plugin id plus ".apk"; for example,
            // id "abc" gives "abc.apk".
            val suggested = json.txt("suggested_name").let {
                if (it.isBlank()) pluginId + ".apk" else it
            }
            val exp = json.optLong("exp", 0L)
            val sig = json.txt("sig")
            val ttl = json.optLong("ttl", 0L)
            return PluginTicket(
                pluginId = pluginId,
                target = target,
                versionCode = json.optInt("version_code", 1),
                size = size,
                sha256 = sha256,
                suggestedName = suggested,
                exp = exp,
                sig = sig,
                ttl = ttl,
                path = path
            )
        }
    }
}

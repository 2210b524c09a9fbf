/*
 * Carries a device's identity, capabilities and network address, and turns them into a small JSON
 * object and back by string building and regex matching. toBytes is the UTF-8 encoding of toJson,
 * and fromJson reads each field by its key.
 */
package com.seldanex.core.protocol

import java.util.regex.Pattern

data class DeviceInfo(
    val id: String? = null,
    val name: String,
    val version: String,
    val capabilities: List<String> = emptyList(),
    val wifiIp: String? = null,
    val netPort: Int? = null,
) {
    fun toBytes(): ByteArray = toJson().toByteArray(Charsets.UTF_8)

    fun toJson(): String {
        // A null or blank id is left out, so the object then starts directly with "name".
        val safeId = id?.takeIf { it.isNotBlank() }?.let { "\"id\":\"$it\"," } ?: ""
        val capabilityJson = capabilities.joinToString(",") { "\"$it\"" }
        val ipExtra = wifiIp?.takeIf { it.isNotBlank() }?.let { ",\"wifiIp\":\"$it\"" } ?: ""
        val portExtra = netPort?.let { ",\"netPort\":$it" } ?: ""
        // The optional wifiIp and netPort parts carry their own leading commas, so leaving either
        // out leaves no stray comma.
        return "{$safeId\"name\":\"$name\",\"version\":\"$version\",\"capabilities\":[$capabilityJson]$ipExtra$portExtra}"
    }

    companion object {
        // Returns the first capture group of the first match, or null when nothing matches.
        private fun regexGroup(input: String, pattern: String): String? =
            Pattern.compile(pattern).matcher(input).takeIf { it.find() }?.group(1)

        /**
         * Missing name or version become empty strings, and a blank wifiIp becomes null. The
         * capabilities text up to the first ']' is split on commas and stripped of quotes, with
         * empty entries dropped, so [ "a", "b" ] gives [a, b]. netPort matches only digits and
         * becomes null if too large for Int.
         */
        fun fromJson(json: String): DeviceInfo {
            return DeviceInfo(
                id = regexGroup(json, "\"id\"\\s*:\\s*\"([^\"]*)\""),
                name = regexGroup(json, "\"name\"\\s*:\\s*\"([^\"]*)\"").orEmpty(),
                version = regexGroup(json, "\"version\"\\s*:\\s*\"([^\"]*)\"").orEmpty(),
                capabilities = regexGroup(json, "\"capabilities\"\\s*:\\s*\\[(.*?)]")
                    ?.split(",")
                    ?.map { it.trim().trim('"') }
                    ?.filter { it.isNotEmpty() }
                    ?: emptyList(),
                wifiIp = regexGroup(json, "\"wifiIp\"\\s*:\\s*\"([^\"]*)\"")?.takeIf { it.isNotBlank() },
                netPort = regexGroup(json, "\"netPort\"\\s*:\\s*(\\d+)")?.toIntOrNull(),
            )
        }
    }
}

/*
 * Parses the product configuration JSON into a plan list and guide text, and keeps the raw JSON
 * with them. Plans with no key are dropped and the rest are sorted by their sort value. Callers
 * see the plans whole, as the enabled subset, or through a case-insensitive key lookup.
 */
package com.seldanex.core.license.model

import org.json.JSONObject

/**
 * 产品配置快照。
 *
 * [raw] 为原始 JSON 文本。
 */
data class ProductConfig(
    val version: Int = 0,
    val updatedAt: Long = 0L,
    val trialDays: Int = 7,
    val plans: List<PlanConfig> = emptyList(),
    val guide: GuideConfig = GuideConfig(),
    val cacheTtlSec: Long = 172_800L,
    val raw: String = ""
) {
    /**
     * Recomputed on each access from plans, so it keeps the ascending sort order and leaves out
     * disabled entries.
     */
    val visiblePlans: List<PlanConfig> get() = plans.filter { it.enabled }

    /**
     * Returns the first match in sorted order, so if two keys differ only by case, the one with
     * the lower sort wins.
     */
    fun planOf(key: String): PlanConfig? = plans.firstOrNull { it.key.equals(key, ignoreCase = true) }

    companion object {
        /** 由 JSON 解析；套餐按 sort 升序排列。 */
        fun parse(json: JSONObject): ProductConfig {
            val plansArr = json.optJSONArray("plans")
            val plans = mutableListOf<PlanConfig>()
            if (plansArr != null) {
                for (i in 0 until plansArr.length()) {
                    // Entries that are not objects, or that have an empty key, are skipped without
                    // error.
                    val p = plansArr.optJSONObject(i) ?: continue
                    val key = p.optString("key","")
                    if (key.isEmpty()) continue
                    // Days becomes null when it is missing, null or not positive, and tag becomes
                    // null when it is missing, null or empty. A missing sort defaults to
                    // (index+1)*10, so the third entry gets 30 and plans without a sort keep their
                    // array order.
                    plans.add(
                        PlanConfig(
                            key = key,
                            name = p.optString("name",key),
                            days = if (p.isNull("days")) null else p.optInt("days",0).takeIf { it > 0 },
                            price = p.optDouble("price",0.0),
                            enabled = p.optBoolean("enabled",true),
                            sort = p.optInt("sort",(i+1)*10),
                            tag = if (p.isNull("tag")) null else p.optString("tag","").takeIf { it.isNotEmpty() }
                        )
                    )
                }
            }
            // A missing guide object falls back to GuideConfig defaults; in a present one, each
            // missing text field reads as empty.
            val g = json.optJSONObject("guide")
            val guide = if (g == null) GuideConfig() else GuideConfig(
                headline = g.optString("headline", ""),
                titleHint = g.optString("title_hint", ""),
                priceTitle = g.optString("price_title", ""),
                priceNote = g.optString("price_note", ""),
                steps = g.optString("steps", ""),
                contactWechat = g.optString("contact_wechat", ""),
                notice = g.optString("notice", "")
            )
            return ProductConfig(
                version = json.optInt("version", 0),
                updatedAt = json.optLong("updated_at", 0L),
                trialDays = json.optInt("trial_days", 7),
                plans = plans.sortedBy { it.sort },
                guide = guide,
                cacheTtlSec = json.optLong("cache_ttl_sec", 172_800L),
                raw = json.toString()
            )
        }
    }
}

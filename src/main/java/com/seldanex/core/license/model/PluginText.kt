package com.seldanex.core.license.model

import org.json.JSONObject

/** The model parsers' json.txt(key): PluginModelsKt.txt, callable as an extension. */
internal fun JSONObject.txt(key: String): String = PluginModelsKt.txt(this, key)

package com.velvabex.merchant.common

import android.content.res.Resources
import java.util.Locale

/**
 * Looks up the app's strings by name in the language that init applied.
 */
object LangUtil {
    private var resources: Resources? = null

    /**
     * An empty language keeps the device's own.
     */
    fun init(lang: String, resources: Resources) {
        this.resources = resources
        if (lang.isEmpty()) return
        val config = resources.configuration
        config.setLocale(Locale.forLanguageTag(lang))
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    fun t(key: String): String {
        val res = resources ?: return key
        val id = res.getIdentifier(key, "string", "com.velvabex.merchant")
        return if (id == 0) key else res.getString(id)
    }
}

/*
 * Parses a JSON object into a title, a base price and a list of addons, each with its own options.
 * loadFromJson must run before title or addons are read, because lateinit fields throw if they are
 * read unset.
 */
package com.velvabex.merchant.dto

import org.json.JSONObject

class MenuItemPrice {
    lateinit var title: String
    var price: Float = 0f
    lateinit var sizes: List<MenuItemPriceSize>
    lateinit var addons: List<MenuItemPriceAddon>

    fun loadFromJson(json: String) {
        val jsonObject = JSONObject(json)
        // getString, getDouble and getJSONArray throw a JSONException when a key is missing, so
        // fields assigned earlier keep their new values and later ones do not.
        title = jsonObject.getString("title")
        price = jsonObject.getDouble("price").toFloat()

        val addonsJsonArray = jsonObject.getJSONArray("addons")
        val addonsList = mutableListOf<MenuItemPriceAddon>()
        for (i in 0 until addonsJsonArray.length()) {
            val addonJsonObject = addonsJsonArray.getJSONObject(i)
            val addonTitle = addonJsonObject.getString("title")
            val addonType = addonJsonObject.getString("type")
            val mandatory = addonJsonObject.getBoolean("mandatory")
            val addonOptions = mutableListOf<MenuItemPriceAddonOption>()
            val addonOptionsJsonArray = addonJsonObject.getJSONArray("options")
            for (j in 0 until addonOptionsJsonArray.length()) {
                val optionJsonObject = addonOptionsJsonArray.getJSONObject(j)
                val optionTitle = optionJsonObject.getString("title")
                val optionPrice = optionJsonObject.getDouble("price").toFloat()
                // optBoolean gives false when "default" is absent or is not a boolean.
                val isDefault = optionJsonObject.optBoolean("default")
                val option = MenuItemPriceAddonOption(optionTitle, optionPrice, isDefault, false)
                // selected starts equal to default. For example,
                // {"title":"x","price":1.5,"default":true} becomes an option that is already
                // selected.
                if (option.default) {
                    option.selected = true
                } else {
                    option.selected = false
                }
                addonOptions.add(option)
            }
            val addon = MenuItemPriceAddon(addonTitle, addonType, mandatory)
            addon.options = addonOptions
            addonsList.add(addon)
        }
        // Assigned only after every addon parses, so a failure partway through leaves the earlier
        // addons value unchanged.
        addons = addonsList
    }

}

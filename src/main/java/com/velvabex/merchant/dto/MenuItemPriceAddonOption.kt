/*
 * One addon choice. Only selected can change; title, price and default stay fixed.
 */
package com.velvabex.merchant.dto

class MenuItemPriceAddonOption(
    val title: String,
    val price: Float,
    val default: Boolean,
    var selected: Boolean,
)

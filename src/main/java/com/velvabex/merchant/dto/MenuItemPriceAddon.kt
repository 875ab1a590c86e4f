/*
 * One addon group with its title, type, mandatory flag and options, which stay null until
 * assigned.
 */
package com.velvabex.merchant.dto

class MenuItemPriceAddon(
    val title: String,
    val type: String,
    val mandatory: Boolean,
    var options: List<MenuItemPriceAddonOption>? = null // 使用可空类型并提供默认值
)

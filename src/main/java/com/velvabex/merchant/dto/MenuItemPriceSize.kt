/*
 * A size choice with its own title, price and addon list.
 */
package com.velvabex.merchant.dto

class MenuItemPriceSize(
    val title: String,
    val price: Float,
    val addons: List<MenuItemPriceAddon>
)

/*
 * Holds one cart line: an item id and its quantity, unchecked.
 */
package com.velvabex.merchant.dto

class CartItem(
    val itemId: Int,
    val quantity: Int,
)

package com.velvabex.merchant.dto

class MenuItem(
    // 菜品 ID
    val id: Int,
    // 菜品名称
    var name: String,
    // 菜品价格
    val price: Float,
    val value: Float,
    // 菜品图片
    val imgUrl: String,
    // 所属分类 ID
    val categoryId: Int,
    // 介绍
    val description: String,
    // 0的时候是菜品
    // 1的时候是gift card
    // 2的时候是voucher
    val type: Int,
    val uiType: Int,
    // 是否有sub menu多个选项
    val hasAddons: Boolean,
    val subName: String,
    val thirdLine: String,
) {
    /**
     * Named values for type; name is the only field that can change after construction.
     */
    companion object {
        const val ITEM_TYPE_FOOD = 0
        const val ITEM_TYPE_GIFT_CARD = 1
        const val ITEM_TYPE_VOUCHER = 2
    }
}

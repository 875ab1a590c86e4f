package com.velvabex.merchant.dto

/**
 * Immutable; id is the value MenuItem.categoryId points to.
 */
class MenuCategory(
    // 菜单 ID
    val id: Int,
    // 菜单分类名称
    val name: String,
    // 是否是热卖菜单
    val isHot: Boolean,
)

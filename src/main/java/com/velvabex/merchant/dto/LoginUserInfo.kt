package com.velvabex.merchant.dto

/**
 * All six fields are mutable, non-null strings.
 */
class LoginUserInfo(
    // 用户 ID
    var userId: String,
    // 门店 ID
    var shopId: String,
    // 门店名
    var shopName: String,
    // 用户 TOKEN
    var userToken: String,
    // 用户名
    var userName: String,
    // 用户邮箱
    var userEmail: String,
)

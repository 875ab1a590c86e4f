/*
 * Holds a shop's contact details, its decoration image URLs in the nested DecorationInfo, and
 * flags for the services it offers.
 */
package com.velvabex.merchant.dto

class Shop(
    // 门店 ID
    val id: Int,
    // 门店名字
    val name: String,
    val decoration: DecorationInfo,
    val phone: String,
    val address: String,
    val longitude: Double,
    val latitude: Double,
    val email: String,
    // 是否提供自取服务
    val providePickup: Boolean,
    // 是否提供digital card
    val provideDigitalCard: Boolean,
    // 是否提供reservation
    val provideReservation: Boolean,
    // 是否营业
    val operationStatus: String,
    // 详细介绍
    val description: String,
) {
    /**
     * True only when reservation is on and both pickup and digital card are off. For example,
     * pickup false, digital card false and reservation true gives true.
     */
    fun shopOnlyProvideReservation(): Boolean {
        return !this.providePickup && !this.provideDigitalCard && this.provideReservation
    }

    class DecorationInfo(
        val appLogoUrl: String,
        val appCoverUrl: String,
        val pcCoverUrl: String,
    )
}

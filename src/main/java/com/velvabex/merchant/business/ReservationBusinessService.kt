/*
 * Mirrors the order service for reservations. One call returns the number of unconfirmed
 * reservations and another returns the custom tabs. Both go through postJson with the
 * authenticated URL and fall back to 0 or an empty list when the request reports an error.
 */
package com.velvabex.merchant.business

import android.content.Context
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.dto.CustomTab

class ReservationBusinessService: BaseBusiness() {
    companion object {
        private const val baseUrl = "https://shop-api.example"

        fun getUnconfirmedReservationCount(context: Context, uiUpdate: (count: Int) -> Unit) {
            postJson(context, AuthHelper.getAuthUrl(context, "$baseUrl/reservation/get-unconfirmed-reservation-count"), mapOf()) { isError, _, json ->
                if (isError) {
                    uiUpdate(0)
                } else {
                    // optInt gives 0 when "count" is missing or cannot be read as a number.
                    uiUpdate(json?.optInt("count", 0)!!)
                }
            }
        }

        fun getTabs(context: Context, uiUpdate: (customTabs: List<CustomTab>) -> Unit) {
            postJson(context, AuthHelper.getAuthUrl(context, "$baseUrl/reservation/get-tabs"), mapOf()) { isError, _, json ->
                if (isError) {
                    uiUpdate(emptyList())
                } else {
                    // getJSONArray throws when "tabs" is absent instead of returning null, so the
                    // callback only runs once the array has been read.
                    val tabs = json?.getJSONArray("tabs")
                    if (tabs != null) {
                        // Tabs keep the server's order. An entry with neither name nor url becomes
                        // CustomTab("", "") rather than being skipped.
                        val tabList = ArrayList<CustomTab>()
                        for (i in 0 until tabs.length()) {
                            val tabJson = tabs.getJSONObject(i)
                            val name = tabJson.optString("name", "")
                            val url = tabJson.optString("url", "")
                            tabList.add(CustomTab(name, url))
                        }
                        uiUpdate(tabList)
                    }
                }
            }
        }
    }
}

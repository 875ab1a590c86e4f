/*
 * Fetches two order-related values for the merchant UI through postJson: the number of paid orders
 * and a list of custom tabs. Each is read from the response JSON and passed to a callback, with a
 * fallback value when the request reports an error.
 */
package com.velvabex.merchant.business

import android.content.Context
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.dto.CustomTab

class OrderBusinessService : BaseBusiness() {
    companion object {
        private const val baseUrl = "https://shop-api.example"

        fun getPaidOrderCount(context: Context, uiUpdate: (count: Int) -> Unit) {
            postJson(context, AuthHelper.getAuthUrl(context, "$baseUrl/order/get-paid-order-count"), mapOf()) { isError, _, json ->
                if (isError) {
                    uiUpdate(0)
                } else {
                    // optInt gives 0 when "count" is missing or cannot be read as a number.
                    uiUpdate(json?.optInt("count", 0)!!)
                }
            }
        }

        fun getTabs(context: Context, uiUpdate: (customTabs: List<CustomTab>) -> Unit) {
            postJson(context, AuthHelper.getAuthUrl(context, "$baseUrl/order/get-tabs"), mapOf()) { isError, _, json ->
                if (isError) {
                    uiUpdate(emptyList())
                } else {
                    // getJSONArray throws when "tabs" is absent instead of returning null, so
                    // uiUpdate only runs once the array has been read. A missing name or url
                    // becomes "".
                    val tabs = json?.getJSONArray("tabs")
                    if (tabs != null) {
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

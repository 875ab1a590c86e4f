/*
 * Fetches shop details, menu data and pending-work counts from a remote JSON API and passes parsed
 * models to caller-supplied callbacks. The three shop methods follow one path: on an IO coroutine
 * they build a body holding the shop id, post it to the URL returned by AuthHelper.getAuthUrl,
 * check the envelope's "code", parse "data" into DTOs, then switch to the main thread to run the
 * callback. checkCounts hands the request to BaseBusiness.postJson and, unlike the other three,
 * calls back even on error. The calls are independent and share no state beyond the base URL.
 */
package com.velvabex.merchant.business

import android.app.Activity
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.dto.CheckCountItem
import com.velvabex.merchant.dto.MenuCategory
import com.velvabex.merchant.dto.MenuItem
import com.velvabex.merchant.dto.Shop
import fuel.httpPost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * All members live in the companion object, so callers use them as static helpers and never create
 * an instance.
 */
class ShopBusinessService {
    companion object {
        /**
         * Every endpoint path below is appended to this base.
         */
        private const val baseUrl = "https://api.shop.example"

        /**
         * Calls uiUpdate once on the main thread with the parsed Shop. Any missing or wrongly
         * typed field in "shop" or "decorationInfo" makes a getter throw, and no callback happens.
         */
        fun getShopInfo(context: Activity, shopId: Int, uiUpdate: (Shop) -> Unit) {
            // Each call starts its own coroutine scope on the IO dispatcher, so the blocking
            // httpPost stays off the main thread; this code keeps no handle to cancel it.
            CoroutineScope(Dispatchers.IO).launch(BaseBusiness.quietFailure) {
                // shopId is an Int, so the interpolated body is always a valid JSON number; for
                // shopId 42, trimIndent yields {"shopId": 42} with the shared indentation removed.
                val requestJson = """
                    {
                        "shopId": $shopId
                    }
                 """.trimIndent()

                val header = mapOf("Content-Type" to "application/json")
                // The authenticated URL comes from the Activity context and is built again on
                // every call.
                val finalUrl = AuthHelper.getAuthUrl(context, "$baseUrl/shop/info")
                val response = finalUrl.httpPost(body = requestJson, headers = header)

                // A body that is not a JSON object makes this constructor throw, which ends the
                // coroutine just like a non-zero code.
                val jsonObject = JSONObject(response.body)
                val code = jsonObject.getInt("code")
                // A non-zero code throws inside the launched coroutine. quietFailure ends it there,
                // so the caller gets no callback.
                if (code != 0) {
                    throw Exception("get shop categories failed: ${jsonObject.getString("msg")}")
                }

                // The shop record is read from data.shop, not from the top level.
                val dataObject: JSONObject = jsonObject.getJSONObject("data")
                val shopJson = dataObject.getJSONObject("shop")
                val id = shopJson.getInt("id")
                val name = shopJson.getString("name")
                // The three image URLs are nested one level deeper, under shop.decorationInfo.
                val decorationInfoObj = shopJson.getJSONObject("decorationInfo")
                val phone = shopJson.getString("phone")
                val address = shopJson.getString("address")
                val longitude = shopJson.getDouble("longitude")
                val latitude = shopJson.getDouble("latitude")
                val email = shopJson.getString("email")
                val appLogoUrl = decorationInfoObj.getString("appLogoUrl")
                val appCoverUrl = decorationInfoObj.getString("appCoverUrl")
                val pcCoverUrl = decorationInfoObj.getString("pcCoverUrl")
                // The logo and cover URLs are grouped into their own nested type before the Shop
                // is built.
                val decorationInfo = Shop.DecorationInfo(appLogoUrl, appCoverUrl, pcCoverUrl)
                val providePickup = shopJson.getBoolean("providePickup")
                val provideDigitalCard = shopJson.getBoolean("provideDigitalCard")
                val provideReservation = shopJson.getBoolean("provideReservation")
                val operationStatus = shopJson.getString("operationStatus")
                val description = shopJson.getString("description")

                // The callback runs on the main thread so it can touch views; the parsing above
                // stays on IO.
                withContext(Dispatchers.Main) {
                    uiUpdate(
                        Shop(
                            id,
                            name,
                            decorationInfo,
                            phone,
                            address,
                            longitude,
                            latitude,
                            email,
                            providePickup,
                            provideDigitalCard,
                            provideReservation,
                            operationStatus,
                            description
                        )
                    )
                }
            }
        }

        /**
         * Returns items and categories together in one callback, each list in the server's array
         * order; either list may be empty.
         */
        fun getShopItems(context: Activity, shopId: Int, uiUpdate: (List<MenuItem>, List<MenuCategory>) -> Unit) {
            CoroutineScope(Dispatchers.IO).launch(BaseBusiness.quietFailure) {
                val requestJson = """
                    {
                        "shopId": $shopId
                    }
                 """.trimIndent()

                val header = mapOf("Content-Type" to "application/json")
                val finalUrl = AuthHelper.getAuthUrl(context, "$baseUrl/shop/items")
                val response = finalUrl.httpPost(body = requestJson, headers = header)

                val jsonObject = JSONObject(response.body)
                val code = jsonObject.getInt("code")
                if (code != 0) {
                    throw Exception("get shop categories failed: ${jsonObject.getString("msg")}")
                }

                val dataObject: JSONObject = jsonObject.getJSONObject("data")
                // Only id and name are required per item; every other field uses an opt getter and
                // gets a default when absent.
                val itemsArray: JSONArray = dataObject.getJSONArray("items")
                val items = ArrayList<MenuItem>()
                for (i in 0 until itemsArray.length()) {
                    val itemObject = itemsArray.getJSONObject(i)
                    val id = itemObject.getInt("id")
                    val name = itemObject.getString("name")
                    // optDouble gives NaN when "price" or "value" is absent, so the Float is NaN
                    // rather than 0; the conversion to Float may also round the number.
                    val price = itemObject.optDouble("price").toFloat()
                    val value = itemObject.optDouble("value").toFloat()
                    // Missing strings become empty strings and missing ints or booleans become 0
                    // or false, so a sparse item still produces a MenuItem.
                    val imgUrl = itemObject.optString("imgUrl")
                    val categoryId = itemObject.optInt("categoryId")
                    val description = itemObject.optString("description")
                    val type = itemObject.optInt("type")
                    val uiType = itemObject.optInt("uiType")
                    val hasAddons = itemObject.optBoolean("hasAddons")
                    val subName = itemObject.optString("subName")
                    val thirdLine = itemObject.optString("thirdLine")
                    items.add(MenuItem(id, name, price, value, imgUrl, categoryId, description, type, uiType, hasAddons, subName, thirdLine))
                }
                // Categories, unlike items, read id, name and isHot strictly, so one incomplete
                // category drops the whole result.
                val categoriesArray: JSONArray = dataObject.getJSONArray("categories")
                val categories = ArrayList<MenuCategory>()
                for (i in 0 until categoriesArray.length()) {
                    val itemObject = categoriesArray.getJSONObject(i)
                    val id = itemObject.getInt("id")
                    val name = itemObject.getString("name")
                    // Only the value 1 counts as hot; 0, 2 or any other integer gives false, and a
                    // missing key throws.
                    val isHot = itemObject.getInt("isHot") == 1
                    categories.add(MenuCategory(id, name, isHot))
                }

                // Both lists are fully built before the switch, so the callback never sees a
                // partial menu.
                withContext(Dispatchers.Main) {
                    uiUpdate(items, categories)
                }
            }
        }

        /**
         * Same request and item parsing as getShopItems against the featured-items endpoint, but
         * reads no categories and returns only the item list.
         */
        fun getShopFeaturedItems(context: Activity, shopId: Int, uiUpdate: (List<MenuItem>) -> Unit) {
            CoroutineScope(Dispatchers.IO).launch(BaseBusiness.quietFailure) {
                val requestJson = """
                    {
                        "shopId": $shopId
                    }
                 """.trimIndent()

                val header = mapOf("Content-Type" to "application/json")
                val finalUrl = AuthHelper.getAuthUrl(context, "$baseUrl/shop/featured-items")
                val response = finalUrl.httpPost(body = requestJson, headers = header)

                val jsonObject = JSONObject(response.body)
                val code = jsonObject.getInt("code")
                if (code != 0) {
                    throw Exception("get shop categories failed: ${jsonObject.getString("msg")}")
                }

                val dataObject: JSONObject = jsonObject.getJSONObject("data")
                val itemsArray: JSONArray = dataObject.getJSONArray("items")
                val items = ArrayList<MenuItem>()
                // Featured items use the same required and defaulted fields as the full menu, so
                // the defaults described there apply here too.
                for (i in 0 until itemsArray.length()) {
                    val itemObject = itemsArray.getJSONObject(i)
                    val id = itemObject.getInt("id")
                    val name = itemObject.getString("name")
                    val price = itemObject.optDouble("price").toFloat()
                    val value = itemObject.optDouble("value").toFloat()
                    val imgUrl = itemObject.optString("imgUrl")
                    val categoryId = itemObject.optInt("categoryId")
                    val description = itemObject.optString("description")
                    val type = itemObject.optInt("type")
                    val uiType = itemObject.optInt("uiType")
                    val hasAddons = itemObject.optBoolean("hasAddons")
                    val subName = itemObject.optString("subName")
                    val thirdLine = itemObject.optString("thirdLine")
                    items.add(MenuItem(id, name, price, value, imgUrl, categoryId, description, type, uiType, hasAddons, subName, thirdLine))
                }

                withContext(Dispatchers.Main) {
                    uiUpdate(items)
                }
            }
        }

        /**
         * Always reports through uiUpdate: real counts on success, six zeros on a reported error.
         */
        fun checkCounts(context: Activity, uiUpdate: (CheckCountItem) -> Unit) {
            // The body is an empty map and no shop id is sent.
            BaseBusiness.postJson(
                context,
                AuthHelper.getAuthUrl(context, "$baseUrl/my/check-counts"),
                emptyMap()
            ) { respHasError, errorMsg, jsonObject ->
                if (respHasError) {
                    // The error is only printed; the caller cannot tell it apart from a success
                    // with six zero counts.
                    println("respHasError: $errorMsg")
                    // Zeroed counts let the UI show nothing pending instead of waiting for a
                    // callback that never comes.
                    uiUpdate(CheckCountItem(0, 0, 0, 0, 0, 0))
                } else {
                    // The six counts are read straight from the object postJson passes back, with
                    // no "code" or "data" wrapper; the !! relies on that object being non-null
                    // whenever respHasError is false, and any missing count key makes getInt throw
                    // before uiUpdate is called.
                    val paidOrderCount = jsonObject!!.getInt("paidOrderCount")
                    val confirmedOrderCount = jsonObject.getInt("confirmedOrderCount")
                    val unreadReservationCount = jsonObject.getInt("unreadReservationCount")
                    val unreadInquiryCount = jsonObject.getInt("unreadInquiryCount")
                    val unreadRefundCount = jsonObject.getInt("unreadRefundCount")
                    val unpaidInstorePaymentCount = jsonObject.getInt("unpaidInstorePaymentCount")
                    uiUpdate(
                        CheckCountItem(
                            paidOrderCount,
                            confirmedOrderCount,
                            unreadReservationCount,
                            unreadInquiryCount,
                            unreadRefundCount,
                            unpaidInstorePaymentCount
                        )
                    )
                }
            }
        }
    }
}

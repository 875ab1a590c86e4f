/*
 * Calls two cart endpoints for a shop and hands the results to UI callbacks. addToCart goes
 * through the postJson helper from BaseBusiness and passes its callback a string amount.
 * updateCart makes its own blocking POST in an IO coroutine, parses the cart lines and posts them
 * back on the main thread. Both build their URL with AuthHelper.getAuthUrl on the same base URL,
 * and neither keeps state between calls.
 */
package com.velvabex.merchant.business

import android.app.Activity
import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.dto.CartItem
import fuel.httpPost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CartBusinessService : BaseBusiness() {
    companion object {
        private const val baseUrl = "https://shop-api.example"

        fun addToCart(context: Activity,
                      shopId: Int,
                      itemId: Int,
                      quantity: Int,
                      uiUpdate: (message: String) -> Unit) {
            // The three ids and the quantity are all turned into strings before being handed to
            // postJson.
            val requestParams = mapOf(
                "itemId" to itemId.toString(),
                "quantity" to quantity.toString(),
                "shopId" to shopId.toString()
            )
            postJson(context, AuthHelper.getAuthUrl(context, "$baseUrl/cart/add-to-cart"), requestParams) { isError, _, json ->
                if (isError) {
                    // On error the callback still fires, with "0" in place of an amount.
                    uiUpdate("0")
                } else {
                    val amount = json?.getString("amount")
                    uiUpdate(amount!!)
                }
            }
        }

        fun updateCart(context: Activity, shopId: Int, uiUpdate: (amount: String, cartItems: List<CartItem>) -> Unit) {
            // Runs on the IO dispatcher so the blocking httpPost stays off the main thread;
            // withContext(Dispatchers.Main) below switches back for the callback.
            CoroutineScope(Dispatchers.IO).launch(quietFailure) {
                // The body is built by string template, and shopId is an Int, so it goes in as a
                // bare JSON number, e.g. {"shopId": 5}.
                val body = """
                    {
                        "shopId": $shopId
                    }
                 """.trimIndent()
                val headers = mapOf("Content-Type" to "application/json")
                val url = AuthHelper.getAuthUrl(context, "$baseUrl/cart/update-cart")
                val responseBody = url.httpPost(null, body, headers).body
                val bodyJson = JSONObject(responseBody)
                // Only code 0 counts as success. Any other code, or a failed request, throws inside
                // the coroutine; quietFailure ends it there, and uiUpdate is never called.
                val code = bodyJson.getInt("code")
                if (code == 0) {
                    val dataJson = bodyJson.getJSONObject("data")
                    val amount = dataJson.getString("amount")
                    val cartItems: MutableList<CartItem> = mutableListOf()
                    val cartItemIdsAndQuantities = dataJson.getJSONArray("cartItemIdsAndQuantities")
                    // Each array element becomes one CartItem, kept in server order. For example,
                    // [{"itemId":7,"quantity":2}] yields [CartItem(7, 2)]. An empty array yields
                    // an empty list, which is still passed to uiUpdate.
                    for (i in 0 until cartItemIdsAndQuantities.length()) {
                        val itemJson = cartItemIdsAndQuantities.getJSONObject(i)
                        val itemId = itemJson.getInt("itemId")
                        val quantity = itemJson.getInt("quantity")
                        cartItems.add(CartItem(itemId, quantity))
                    }

                    withContext(Dispatchers.Main) {
                        uiUpdate(amount, cartItems)
                    }
                } else {
                    val msg = bodyJson.getString("msg")
                    throw Exception("get shop categories failed: $msg")
                }
            }
        }
    }
}

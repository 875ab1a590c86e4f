/*
 * Asks the server to refresh the payment status of one order and does not wait for the result. A
 * GET with orderId as a request parameter runs on the IO dispatcher, and its body is read and
 * discarded. Failures go to BaseBusiness.quietFailure, and nothing is reported to the caller.
 */
package com.velvabex.merchant.business

import android.app.Activity
import com.velvabex.merchant.common.AuthHelper
import fuel.httpGet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PaymentBusinessService {
    companion object {
        private const val baseUrl = "https://shop-api.example"

        fun updatePaymentStatus(context: Activity, orderId: String) {
            CoroutineScope(Dispatchers.IO).launch(BaseBusiness.quietFailure) {
                val requestParams = listOf(
                    "orderId" to orderId
                )
                AuthHelper.getAuthUrl(context, "$baseUrl/payment/update-payment-status").httpGet(requestParams).body
            }
        }
    }
}

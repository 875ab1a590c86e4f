/*
 * Declares one method for an implementing activity, taking a title, the payment intent's secret
 * and id, keys, customer, order id and after-paid URL.
 */
package com.velvabex.merchant.payment

interface PaymentEnabledActivity {
    fun firePayment(
        title: String,
        paymentIntentClientSecret: String,
        paymentIntentId: String,
        ephemeralKey: String,
        customer: String,
        publishableKey: String,
        orderId: String,
        afterPaidUrl: String
    )
}

// Billing stand-in for Stripe's PaymentSheet (the Stripe SDK cannot be built here). It takes no
// payment: every presentation answers Canceled (unpaid), unless a test's own call to
// answerNextWith has set the next answer.
package com.stripe.android.paymentsheet

import androidx.activity.ComponentActivity

sealed class PaymentSheetResult {
    object Completed : PaymentSheetResult()
    object Canceled : PaymentSheetResult()
    class Failed(val error: Throwable) : PaymentSheetResult()
}

class PaymentSheet(
    private val activity: ComponentActivity,
    private val callback: (PaymentSheetResult) -> Unit,
) {
    class CustomerConfiguration(id: String, ephemeralKeySecret: String)

    class GooglePayConfiguration(environment: Environment, countryCode: String, currencyCode: String?) {
        enum class Environment { Test }
    }

    class Configuration(merchantDisplayName: String, customer: CustomerConfiguration?, googlePay: GooglePayConfiguration?)

    fun presentWithPaymentIntent(paymentIntentClientSecret: String, configuration: Configuration?) {
        val result = nextAnswer ?: PaymentSheetResult.Canceled
        nextAnswer = null
        activity.runOnUiThread { callback(result) }
    }

    companion object {
        private var nextAnswer: PaymentSheetResult? = null

        /** For tests only: the next presentation answers with result, once. */
        fun answerNextWith(result: PaymentSheetResult) {
            nextAnswer = result
        }
    }
}

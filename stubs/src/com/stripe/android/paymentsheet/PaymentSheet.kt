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
    class CustomerConfiguration(val id: String, val ephemeralKeySecret: String)

    class GooglePayConfiguration(
        val environment: Environment,
        val countryCode: String,
        val currencyCode: String? = null,
    ) {
        enum class Environment { Production, Test }
    }

    class Configuration(
        val merchantDisplayName: String,
        val customer: CustomerConfiguration? = null,
        val googlePay: GooglePayConfiguration? = null,
    )

    fun presentWithPaymentIntent(paymentIntentClientSecret: String, configuration: Configuration? = null) {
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

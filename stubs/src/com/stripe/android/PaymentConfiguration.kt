// Billing stand-in for Stripe's PaymentConfiguration (the Stripe SDK cannot be built here).
package com.stripe.android

import android.content.Context

class PaymentConfiguration private constructor(val publishableKey: String) {
    companion object {
        var instance: PaymentConfiguration? = null
            private set

        fun init(context: Context, publishableKey: String) {
            instance = PaymentConfiguration(publishableKey)
        }
    }
}

// Billing stand-in for Stripe's PaymentConfiguration (the Stripe SDK cannot be built here). The
// PaymentSheet stand-in takes no payment, so nothing reads the publishable key.
package com.stripe.android

import android.content.Context

class PaymentConfiguration private constructor() {
    companion object {
        fun init(context: Context, publishableKey: String) {}
    }
}

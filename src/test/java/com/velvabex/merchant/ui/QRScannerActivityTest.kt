package com.velvabex.merchant.ui

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QRScannerActivityTest {
    @Test
    fun showsItsTitleOverTheScanner() {
        val scanner = Robolectric.buildActivity(QRScannerActivity::class.java, Intent().putExtra("title", "Scan the card")).setup().get()
        assertEquals("Scan the card", scanner.barcodeView.statusView.text.toString())
    }
}

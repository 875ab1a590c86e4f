/*
 * A Robolectric test checks that setting up QRScannerActivity with a title extra requests exactly
 * one permission, the camera, as its last permission request.
 */
package com.velvabex.merchant.ui

import android.Manifest
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QRScannerActivityTest {
    @Test
    fun openingTheScannerAsksForTheCamera() {
        val scanner = Robolectric.buildActivity(QRScannerActivity::class.java, Intent().putExtra("title", "Scan the card")).setup().get()
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(scanner).lastRequestedPermission.requestedPermissions.toList())
    }
}

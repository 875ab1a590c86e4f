/*
 * Builds a DecoratedBarcodeView in code as the whole screen, hands it to a CaptureManager and
 * starts one decode; each lifecycle and permission callback is passed on to the manager, so the
 * camera follows the activity.
 */
package com.velvabex.merchant.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/**
 * Shows the "title" extra over a camera scanner and returns the text read as result_qr_code.
 * CaptureManager asks for the CAMERA permission before it opens the camera.
 */
class QRScannerActivity : AppCompatActivity() {
    private lateinit var capture: CaptureManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val barcodeView = DecoratedBarcodeView(this)
        // A missing title extra shows an empty status line.
        barcodeView.setStatusText(intent.getStringExtra("title") ?: "")
        setContentView(barcodeView)
        capture = object : CaptureManager(this, barcodeView) {
            // The override puts the scanned text under result_qr_code, the key callers read, and
            // then closes the activity.
            override fun returnResult(rawResult: BarcodeResult) {
                setResult(Activity.RESULT_OK, Intent().putExtra("result_qr_code", rawResult.text))
                closeAndFinish()
            }
        }
        // decode reads a single code, so the activity ends after the first result.
        capture.decode()
    }

    override fun onResume() {
        super.onResume()
        capture.onResume()
    }

    override fun onPause() {
        super.onPause()
        capture.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        capture.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so the manager learns whether CAMERA was granted.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}

/*
 * Scans QR codes continuously and turns the first valid one into a result for the calling
 * activity. Each decoded text goes through extractToken, and an invalid read shows a toast while
 * scanning continues. The handled flag stops the callback from setting a result twice before
 * finish takes effect. onResume clears that flag and restarts the camera, and onPause pauses it.
 * Cancel finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.mivira.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.mivira.app.utils.Immersive

/**
 * Immersive in-app QR scanner.
 * Shows a full-screen camera preview; on a successful read it returns the
 * extracted token to the caller as the "qr_token" extra.
 */
class QrScanActivity : AppCompatActivity() {

    private lateinit var scanner: DecoratedBarcodeView
    private var handled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Immersive.apply(this)
        setContentView(R.layout.activity_qr_scan)
        scanner = findViewById(R.id.scannerView)
        // Only QR_CODE is decoded, so other barcode types never reach the callback.
        scanner.setDecoderFactory(DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE)))
        scanner.setStatusText("")
        scanner.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult?) {
                if (handled) return
                val raw = result?.text ?: return
                val token = extractToken(raw)
                if (token == null) {
                    Toast.makeText(this@QrScanActivity, "این QR معتبر نیست", Toast.LENGTH_SHORT).show()
                    return
                }
                handled = true
                setResult(RESULT_OK, Intent().putExtra("qr_token", token))
                finish()
            }
        })
        findViewById<View>(R.id.btnScanCancel).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        Immersive.onResume(this)
        handled = false
        scanner.resume()
    }

    override fun onPause() {
        super.onPause()
        scanner.pause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Immersive.onFocusChanged(this, hasFocus)
    }

    companion object {
        /**
         * Pull a usable token out of several QR shapes:
         *  - .../b/TOKEN
         *  - .../book/TOKEN
         *  - bare token
         */
        fun extractToken(raw: String): String? {
            val t = raw.trim()
            if (t.isEmpty()) return null
            val m = Regex("""(?:/b/|/book/)([A-Za-z0-9\-_]{6,})""").find(t)
            if (m != null) return m.groupValues[1].split("?")[0].trim().takeIf { it.length >= 6 }
            // bare token
            val bare = t.split("?")[0].trim()
            return if (bare.matches(Regex("[A-Za-z0-9\\-_]{6,128}"))) bare else null
        }
    }
}

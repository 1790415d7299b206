/*
 * Shows a full-screen camera barcode scanner and returns a card number extracted from the scanned
 * text to the calling activity. onCreate builds the scanner view and registers this activity as
 * its result handler. The camera runs only between onResume and onPause. Each decoded code goes to
 * handleResult, which tries the feature-flag card masks in order. It finishes with RESULT_OK on
 * the first usable match; otherwise it resumes the preview so scanning continues.
 */
package ru.cyvezo.transport.activity

import android.content.Intent
import android.os.Bundle
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import androidx.core.content.ContextCompat
import java.util.ArrayList
import me.dm7.barcodescanner.zxing.ZXingScannerView
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R

class ScanActivity : Hilt_ScanActivity(), ZXingScannerView.ResultHandler {
    companion object {
        /**
         * Intent extra key under which the card number is returned.
         */
        const val cardNumberTag: String = "card_number"
    }

    lateinit var scannerView: ZXingScannerView

    override fun handleResult(result: Result?) {
        if (result != null) {
            var maskList: List<String> = emptyList()

            try {
                // If the flags are missing or reading them throws, the mask list stays empty,
                // nothing matches, and the preview resumes.
                maskList = FeatureFlags.features?.cardMask ?: emptyList()
            } catch (e: Exception) {
                // Ignore
            }

            val results = result.text

            for (mask in maskList) {
                val matcherResult = Regex(mask).find(results)

                if (matcherResult != null) {
                    val matcherResult2 = Regex(mask).find(results)

                    val cardNumber = if (matcherResult2 != null) {
                        // The matched text is rewritten to the mask's first capture group, so a
                        // mask like C(\d+) turns "C1234" into "1234".
                        Regex(mask).replace(matcherResult2.value, "$1")
                    } else {
                        null
                    }

                    // An empty extraction falls through to the next mask.
                    if (cardNumber == null || cardNumber.isEmpty()) continue

                    // In region 55 the number must also pass the Luhn check; a failure tries the
                    // next mask instead of finishing.
                    if (SessionStore.region == 55) {
                        val isValid = checkLuhn(cardNumber)

                        if (isValid) {
                            val i = Intent()
                            // The trailing check digit is not passed on
                            i.putExtra(cardNumberTag, cardNumber.substring(0, cardNumber.lastIndex))
                            setResult(RESULT_OK, i)
                            finish()
                            return
                        }
                    } else {
                        val i = Intent()
                        i.putExtra(cardNumberTag, cardNumber)
                        setResult(RESULT_OK, i)
                        finish()
                        return
                    }
                }
            }

            // No mask produced a result, so the preview restarts to read another code.
            scannerView.resumeCameraPreview(this)
        } else {
            scannerView.resumeCameraPreview(this)
        }
    }

    // Luhn checksum over all digits of the card number
    private fun checkLuhn(cardNo: String): Boolean {
        // Example "4242": from the right, 2 + (4*2=8) + 2 + (4*2=8) = 20, so it is valid, and the
        // caller receives "424".
        var sum = 0
        var doubled = false
        for (index in cardNo.length - 1 downTo 0) {
            var digit = cardNo[index] - '0'
            if (doubled) {
                digit *= 2
            }
            sum += digit / 10 + digit % 10
            doubled = !doubled
        }
        return sum % 10 == 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        App.state.setCurrentActivity(this)

        scannerView = ZXingScannerView(this)

        // These are the window's no-title feature and fullscreen flag; the feature request must
        // come before setContentView.
        requestWindowFeature(1)
        window.setFlags(1024, 1024)

        setContentView(scannerView)
        scannerView.setResultHandler(this)


        scannerView.setBackgroundColor(ContextCompat.getColor(this, R.color.barcodeWindowBackgroundColor))

        // Only these three formats are decoded.
        val formats = ArrayList<BarcodeFormat>().apply {
            add(BarcodeFormat.CODE_128)
            add(BarcodeFormat.QR_CODE)
            add(BarcodeFormat.EAN_13)
        }

        scannerView.setFormats(formats)
    }

    override fun onPause() {
        super.onPause()
        try {
            scannerView.stopCamera()
        } catch (_: Exception) { }
    }

    override fun onResume() {
        super.onResume()
        try {
            scannerView.startCamera()
        } catch (_: Exception) { }
    }
}

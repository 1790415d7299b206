/*
 * Handles the outcome of the biometric prompt shown by PinPadFragment. On error it hides or
 * restores the biometric button and re-enables the keypad, and on lockout it schedules a
 * PinStateRunnable after 30 seconds. On success the prompt's cipher decrypts the stored pin-phrase
 * preference into a hex string, which is unpacked and AES-decrypted a second time to recover the
 * PIN. The PIN is then handed to the fragment, or the PIN is reset when the fragment's action is
 * 8902.
 */
package app.ui2

import android.os.Handler
import android.util.Base64
import android.view.View
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import app.prefs.CryptoUtils2
import app.prefs.HexUtils
import app.prefs.SessionManager
import ru.cyvezo.transport.App
import java.security.MessageDigest
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class BiometricAuthCallback(val fragment: PinPadFragment) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        fragment.biometricFrame.visibility = View.INVISIBLE
        // Code 7 is the library's temporary lockout error; after 30 s the runnable with state 2
        // runs against the fragment.
        if (errorCode == 7) {
            Handler().postDelayed(PinStateRunnable(2, fragment), 30000)
        } else {
            // Otherwise the button reappears only when biometrics are usable, biometric login is
            // enabled and a pin-phrase is stored; any missing condition keeps it hidden.
            fragment.biometricFrame.visibility = if (BiometricManager.from(App.appContext()).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                if (SessionManager.isBiometricSecure()) {
                    val pinPhrase = app.util.ScreenHelpers.preferenceString("settings", 0, "pin-phrase", "")
                    if (pinPhrase.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            } else {
                View.INVISIBLE
            }
        }

        // Code 9, the permanent lockout, forces the button hidden regardless of the check above.
        if (errorCode == 9) {
            fragment.biometricFrame.visibility = View.INVISIBLE
        }
        // Runs for every error so the keypad is usable again.
        fragment.setButtonsClickable(true)
    }

    override fun onAuthenticationFailed() {}

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        var decodedText: String? = null
        var pinHex: String? = null
        val cipher = result.cryptoObject?.cipher
        val pinPhrase = App.appContext().getSharedPreferences("settings", 0).getString("pin-phrase", "")!!
        try {
            // Flag 2 is Base64.NO_WRAP; padding or block-size failures are only logged and leave
            // decodedText null, so nothing further happens.
            decodedText = String(cipher!!.doFinal(Base64.decode(pinPhrase, 2)), Charsets.UTF_8)
        } catch (e: IllegalBlockSizeException) {
            e.printStackTrace()
        } catch (e: BadPaddingException) {
            e.printStackTrace()
        }

        if (decodedText != null) {
            val data = CryptoUtils2.hexToBytes(decodedText)
            // Layout: marker byte, 32-byte AES key, ciphertext; the IV is the first 16 bytes of SHA-256(key)
            if (data[0].toInt() == -2) {
                try {
                    val key = ByteArray(32)
                    // Example: 81 bytes give a 48-byte payload; fewer than 33 bytes make the size
                    // negative, and the catch below swallows that, leaving pinHex null.
                    val payloadSize = data.size - 32 - 1
                    val payload = ByteArray(payloadSize)
                    System.arraycopy(data, 1, key, 0, 32)
                    System.arraycopy(data, 32 + 1, payload, 0, payloadSize)
                    val iv = ByteArray(16)
                    val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
                    messageDigest.update(key)
                    val digest = messageDigest.digest()
                    System.arraycopy(digest, 0, iv, 0, 16)
                    val aes = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
                    aes.init(2, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
                    val plain = aes.doFinal(payload)
                    val text = HexUtils.bytesToString(plain)
                    // Drops 40 leading and 24 trailing characters, so a 100-character text yields
                    // characters 40 to 75.
                    pinHex = text.substring(40, text.length - 24)
                } catch (e: java.lang.Exception) {
                }
            }
            if (!pinHex.isNullOrEmpty()) {
                fragment.showSuccessAnimation()
                fragment.resetAttempts()
                if (fragment.actionFragment != 8902) {
                    fragment.setPinCode(pinHex)
                } else {
                    fragment.resetPin()
                }
            }
        }
    }
}

/*
 * Runs the PIN pad screen: digit keys append to enteredPin and redraw the dots, and OK sends the
 * entry through verifyPin to PinHashTask. onPinEntered then acts on a PIN hash according to the
 * mode. When a PIN is being set, the first typed entry waits in firstPin and the second must match
 * it; the hash is then saved as the session's control value. When unlocking, the hash is tried
 * against the stored secret key, and the earlier control value is put back if it fails. Every view
 * is a lateinit field assigned in onCreateView, so no other method may run before it.
 */
package app.ui2

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.crypto.KeystoreHelper
import app.prefs.CryptoUtils2
import app.prefs.HexUtils
import app.prefs.SessionManager
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.utils.padHelper.IndicatorDots
import ru.ps55.omka.R
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * PIN pad. actionFragment: 8900 unlocks the stored key at start, 8901 sets a PIN (settings), 8902
 * removes it, 8903 sets it during signup. biometric: the PIN set here may also be opened by
 * biometrics.
 */
class PinPadFragment(val actionFragment: Int = 8900, val biometric: Boolean = true) : Hilt_PinPadFragment() {

    companion object {
        /**
         * OK appears only once this many digits are entered; no upper length is enforced here.
         */
        private const val MIN_PIN_LENGTH = 4
    }

    /**
     * Digits as typed, most recent last; it is cleared after an error, after the first entry of a
     * new PIN, and by clearFields.
     */
    var enteredPin: String = ""
    /** In modes 8901 and 8903, the first entry, waiting to be repeated. */
    private var firstPin: String? = null
    /** The PINPad_action the activity is restarted with by reload. */
    var requestCode = 0
    /** Set once the pad has been sized to the first layout. */
    var animating = false

    /**
     * Derived on each read, so it always matches enteredPin.
     */
    val pinLength: Int get() = enteredPin.length

    /**
     * All views below are assigned in onCreateView; touching one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var title: TextView
    lateinit var subtitle: TextView
    lateinit var mDotsFrame: FrameLayout
    lateinit var mIndicatorDots: IndicatorDots
    lateinit var delButtonImage: ImageView
    lateinit var okButton: View
    lateinit var okButtonImage: ImageView
    lateinit var biometricFrame: View
    lateinit var biometricButtonImage: ImageView
    lateinit var staticImageView: ImageView
    lateinit var errorImageView: ImageView
    lateinit var successImageView: ImageView
    /**
     * A fade of staticImageView from transparent to opaque; it is created here but not started in
     * this class.
     */
    lateinit var staticAnim: ObjectAnimator
    lateinit var biometricPrompt: BiometricPrompt
    lateinit var promptInfo: BiometricPrompt.PromptInfo

    lateinit var button0: View
    lateinit var button1: View
    lateinit var button2: View
    lateinit var button3: View
    lateinit var button4: View
    lateinit var button5: View
    lateinit var button6: View
    lateinit var button7: View
    lateinit var button8: View
    lateinit var button9: View
    lateinit var button0_num: TextView
    lateinit var button1_num: TextView
    lateinit var button2_num: TextView
    lateinit var button3_num: TextView
    lateinit var button4_num: TextView
    lateinit var button5_num: TextView
    lateinit var button6_num: TextView
    lateinit var button7_num: TextView
    lateinit var button8_num: TextView
    lateinit var button9_num: TextView
    lateinit var button0_char: TextView
    lateinit var button1_char: TextView
    lateinit var button2_char: TextView
    lateinit var button3_char: TextView
    lateinit var button4_char: TextView
    lateinit var button5_char: TextView
    lateinit var button6_char: TextView
    lateinit var button7_char: TextView
    lateinit var button8_char: TextView
    lateinit var button9_char: TextView

    /**
     * The list position equals the digit on the key, which is how clickNumber turns a view into a
     * number. The list is rebuilt on every read.
     */
    private val digitButtons: List<View> get() = listOf(button0, button1, button2, button3, button4, button5, button6, button7, button8, button9)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.fragment_pinpad, container, false)

        title = root.findViewById(R.id.pinPadTitle)
        subtitle = root.findViewById(R.id.pinPadSubtitle)
        mDotsFrame = root.findViewById(R.id.dotsFrame)
        mIndicatorDots = root.findViewById(R.id.indicatorDots)
        delButtonImage = root.findViewById(R.id.delButtonImage)
        okButton = root.findViewById(R.id.okButton)
        okButtonImage = root.findViewById(R.id.okButtonImage)
        biometricFrame = root.findViewById(R.id.biometricFrame)
        biometricButtonImage = root.findViewById(R.id.biometricButtonImage)
        staticImageView = root.findViewById(R.id.pinStaticImage)
        errorImageView = root.findViewById(R.id.pinErrorImage)
        successImageView = root.findViewById(R.id.pinSuccessImage)

        button0 = root.findViewById(R.id.button0)
        button1 = root.findViewById(R.id.button1)
        button2 = root.findViewById(R.id.button2)
        button3 = root.findViewById(R.id.button3)
        button4 = root.findViewById(R.id.button4)
        button5 = root.findViewById(R.id.button5)
        button6 = root.findViewById(R.id.button6)
        button7 = root.findViewById(R.id.button7)
        button8 = root.findViewById(R.id.button8)
        button9 = root.findViewById(R.id.button9)
        button0_num = root.findViewById(R.id.button0_num)
        button1_num = root.findViewById(R.id.button1_num)
        button2_num = root.findViewById(R.id.button2_num)
        button3_num = root.findViewById(R.id.button3_num)
        button4_num = root.findViewById(R.id.button4_num)
        button5_num = root.findViewById(R.id.button5_num)
        button6_num = root.findViewById(R.id.button6_num)
        button7_num = root.findViewById(R.id.button7_num)
        button8_num = root.findViewById(R.id.button8_num)
        button9_num = root.findViewById(R.id.button9_num)
        button0_char = root.findViewById(R.id.button0_char)
        button1_char = root.findViewById(R.id.button1_char)
        button2_char = root.findViewById(R.id.button2_char)
        button3_char = root.findViewById(R.id.button3_char)
        button4_char = root.findViewById(R.id.button4_char)
        button5_char = root.findViewById(R.id.button5_char)
        button6_char = root.findViewById(R.id.button6_char)
        button7_char = root.findViewById(R.id.button7_char)
        button8_char = root.findViewById(R.id.button8_char)
        button9_char = root.findViewById(R.id.button9_char)

        // All ten keys share listener mode 0; clickNumber works out which digit was tapped from
        // the view.
        for (button in digitButtons) button.setOnClickListener(PinPadClickListener(0, this))
        okButton.setOnClickListener(PinPadClickListener(1, this))
        biometricFrame.setOnClickListener(PinPadClickListener(2, this))
        delButtonImage.setOnClickListener(PinPadClickListener(3, this))
        root.findViewById<View>(R.id.pinPadReset).setOnClickListener(PinPadClickListener(4, this))

        staticAnim = ObjectAnimator.ofFloat(staticImageView, View.ALPHA, 0f, 1f)
        // Biometric results are delivered on the main thread to BiometricAuthCallback.
        biometricPrompt = BiometricPrompt(this, ContextCompat.getMainExecutor(requireContext()), BiometricAuthCallback(this))
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.pinPadBiometricTitle))
            .setNegativeButtonText(getString(R.string.pinPadResetAppDialogNegative))
            .build()

        // Modes 8901 and 8903 create a PIN; every other mode asks for an existing one.
        title.setText(if (actionFragment == 8901 || actionFragment == 8903) R.string.pinPadCreateTitle else R.string.pinPadEnterTitle)
        root.addGlobalLayoutListenerUntilDetached(KeyboardLayoutListener(this, 1))
        biometricFrame.visibility = View.INVISIBLE
        // Queued on the view, so it runs only after the view is attached.
        root.post(PinStateRunnable(2, this))
        // With an empty entry this hides both OK and delete.
        updateUi()
        return root
    }

    fun clickNumber(view: View) {
        // Any view outside digitButtons gives -1 and is ignored. For example, tapping button7
        // while the entry is "12" makes it "127".
        val digit = digitButtons.indexOf(view)
        if (digit < 0) return
        enteredPin += digit
        vibrate()
        PinPadDotsUpdater(this, pinLength, digit.toString()).run()
        updateUi()
    }

    /**
     * typed: the PIN comes from the keys. In modes 8901 and 8903 the first typed entry is only
     * kept, and the second must repeat it.
     */
    fun verifyPin(typed: Boolean) {
        // Keys stay locked while the hash is worked out; showErrorAnimation and resetPinState turn
        // them back on.
        setButtonsClickable(false)
        val pin = enteredPin
        // A repeat that differs from the first entry, such as "1243" after "1234", drops the first
        // entry, so the user must start the new PIN over.
        if (typed && firstPin != null && firstPin != pin) {
            firstPin = null
            subtitle.setText(R.string.pinPadNotMatch)
            showErrorAnimation()
            return
        }
        // Mode 1 is used for any typed entry while no first entry is kept, in unlock modes too.
        // Mode 0 is used for a repeat or a PIN opened by biometrics.
        PinHashTask(if (typed && firstPin == null) 1 else 0, pin, this).run()
    }

    /** The first entry of a new PIN is kept and the pad is cleared for the repeat. */
    fun resetPinState() {
        // Keeps the just-typed entry for the comparison in verifyPin, then empties the pad for the
        // repeat.
        firstPin = enteredPin
        enteredPin = ""
        subtitle.setText(R.string.pinPadRepeat)
        updatePinDots()
        setButtonsClickable(true)
    }

    fun onPinEntered(hash: String) {
        when (actionFragment) {
            8901, 8903 -> {
                // The hash of the new PIN becomes the control value.
                SessionManager.saveCtrlMagic(CryptoUtils2.toBytes(hash))
                SessionManager.setPinSecure(true)
                if (biometric) {
                    SessionManager.setBiometricSecure(true)
                    // savePinPhrase turns the biometric flag off again if the phrase cannot be
                    // stored.
                    savePinPhrase(enteredPin)
                }
                showSuccessAnimation()
                // Signup continues into the launch flow; the settings mode restarts the activity
                // with its own code.
                if (actionFragment == 8903) {
                    (requireActivity() as NewMainActivity).processLaunchIntent()
                } else {
                    requestCode = actionFragment
                    reload()
                }
            }
            else -> {
                // The stored key opens only with the right PIN; the stored control value is put
                // back when it does not.
                val prefs = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
                // Read before saveCtrlMagic so it can be written back if this PIN turns out wrong.
                val stored = prefs.getString("ctrl-magic", null)
                SessionManager.saveCtrlMagic(CryptoUtils2.toBytes(hash))
                // A null key means this hash does not open the stored secret, so the PIN is wrong.
                if (SessionManager.decryptSecretKey() == null) {
                    SessionManager.ctrlMagic = null
                    prefs.edit().putString("ctrl-magic", stored).commit()
                    // Each failure adds one to the count, for example 2 becomes 3. commit writes
                    // it at once; no limit is checked here.
                    prefs.edit().putInt("pin-attempts", prefs.getInt("pin-attempts", 0) + 1).commit()
                    subtitle.setText(R.string.pinPadWrongPin)
                    showErrorAnimation()
                    return
                }
                resetAttempts()
                showSuccessAnimation()
                // Mode 8902 removes the PIN only after the current one has been proven right.
                if (actionFragment == 8902) {
                    resetPin()
                } else {
                    val activity = requireActivity()
                    if (activity is FastPayActivity) activity.processLaunchIntent()
                    else NewMainActivity.showSplash(activity as NewMainActivity)
                }
            }
        }
    }

    /** Enters a PIN opened by biometrics. */
    fun setPinCode(pin: String) {
        enteredPin = pin // no dots: IndicatorDots adds them one digit at a time
        // Passing false skips the repeat check and hashes in mode 0.
        verifyPin(false)
    }

    /** Takes the PIN off; the session is already open. */
    fun resetPin() {
        // Clears both flags and the stored biometric phrase, then restarts on the profile.
        SessionManager.setPinSecure(false)
        SessionManager.setBiometricSecure(false)
        requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("pin-phrase").commit()
        requestCode = actionFragment
        reload()
    }

    fun resetAttempts() {
        // Called after a correct PIN, so the count of wrong attempts starts again from zero.
        requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("pin-attempts").commit()
    }

    fun updateUi() {
        // For example, at 3 digits OK is hidden and delete is shown; at 4 both are shown.
        okButton.visibility = if (pinLength >= MIN_PIN_LENGTH) View.VISIBLE else View.INVISIBLE
        delButtonImage.visibility = if (pinLength > 0) View.VISIBLE else View.INVISIBLE
    }

    fun updatePinDots() {
        // An empty digit string redraws the dots for the current length without adding one.
        PinPadDotsUpdater(this, pinLength, "").run()
        updateUi()
    }

    /**
     * The reset link is not in this set, so it stays clickable.
     */
    fun setButtonsClickable(clickable: Boolean) {
        for (button in digitButtons) button.isClickable = clickable
        okButton.isClickable = clickable
        delButtonImage.isClickable = clickable
        biometricFrame.isClickable = clickable
    }

    fun vibrate() {
        try {
            // A 30 ms pulse; any failure, such as a detached fragment making requireContext throw,
            // is ignored.
            ContextCompat.getSystemService(requireContext(), Vibrator::class.java)
                ?.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (e: Exception) { }
    }

    fun showSuccessAnimation() {
        staticImageView.visibility = View.INVISIBLE
        errorImageView.visibility = View.INVISIBLE
        successImageView.visibility = View.VISIBLE
    }

    /** The error image plays once; PinErrorAnimationListener then clears the pad. */
    private fun showErrorAnimation() {
        // The pad is cleared and unlocked before the animation plays, so typing can resume during
        // it.
        vibrate()
        staticImageView.visibility = View.INVISIBLE
        errorImageView.visibility = View.VISIBLE
        enteredPin = ""
        updatePinDots()
        setButtonsClickable(true)
        val drawable = errorImageView.drawable
        // The drawable must be an Animatable; the callback lets PinErrorAnimationListener act when
        // the animation ends.
        AnimatedVectorDrawableCompat.registerAnimationCallback(drawable, PinErrorAnimationListener(this))
        (drawable as Animatable).start()
    }

    /** After "reset app": nothing entered is kept. */
    fun clearFields() {
        // Dropping firstPin means a half-made PIN has to be entered twice again.
        enteredPin = ""
        firstPin = null
        updatePinDots()
    }

    /** Starts the activity again; with a PINPad_action other than 8900 it opens on the profile. */
    fun reload() {
        val activity = requireActivity()
        // The same activity class is started fresh, and PINPad_action carries requestCode to it.
        val intent = Intent(activity, activity.javaClass)
        intent.putExtra("PINPad_action", requestCode)
        // The current instance finishes before the new one starts.
        activity.finish()
        activity.startActivity(intent)
    }

    /** Leaves the pad without a change, back to the profile. */
    fun closePinPad() {
        // Uses this fragment's own mode, so reload opens on the profile.
        requestCode = actionFragment
        reload()
    }

    /**
     * Keeps the PIN for biometric unlock, in the form BiometricAuthCallback reads: marker byte,
     * 32-byte AES key, then the PIN between 40 and 24 filler characters, encrypted with that key
     * (IV: the first 16 bytes of SHA-256 of the key); all as hex, encrypted with the Keystore key.
     */
    private fun savePinPhrase(pin: String) {
        try {
            // If biometrics cannot be used, nothing is stored and the flag set earlier is left as
            // it is.
            if (BiometricManager.from(requireContext()).canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS) return
            if (!KeystoreHelper.initCipher(1)) {
                SessionManager.setBiometricSecure(false)
                return
            }
            val random = SecureRandom()
            // 20 bytes give 40 hex characters and 12 give 24, so the PIN "1234" becomes a
            // 68-character text with the PIN starting at index 40.
            val filler = ByteArray(32).also { random.nextBytes(it) }
            val text = HexUtils.toHex(filler.copyOfRange(0, 20)) + pin + HexUtils.toHex(filler.copyOfRange(20, 32))
            val key = ByteArray(32).also { random.nextBytes(it) }
            // The IV is not stored; it is derived again from the key that precedes the ciphertext.
            val iv = MessageDigest.getInstance("SHA-256", "SC").digest(key).copyOf(16)
            val aes = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
            aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            // Layout: one marker byte (-2), the 32-byte key, then the ciphertext padded to whole
            // 16-byte blocks.
            val data = byteArrayOf(-2) + key + aes.doFinal(CryptoUtils2.toBytes(text))
            // The whole blob is hex-encoded, encrypted with the Keystore cipher, and stored as
            // Base64 under "pin-phrase".
            val phrase = KeystoreHelper.cipher.doFinal(CryptoUtils2.toBytes(HexUtils.toHex(data)))
            requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("pin-phrase", HexUtils.toBase64(phrase)).commit()
        } catch (e: Exception) {
            // Any failure while building or storing the phrase turns biometric unlock off.
            SessionManager.setBiometricSecure(false)
        }
    }
}

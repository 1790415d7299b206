package androidx.biometric

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * The phone's sensor accepting a finger during the prompt [activity] shows: the prompt's result, with the cipher it
 * was given now unlocked, as the platform hands it to the library (Robolectric's prompt answers with no cipher).
 */
fun fingerAccepted(activity: FragmentActivity) {
    val model = ViewModelProvider(activity)[BiometricViewModel::class.java]
    model.setAuthenticationResult(BiometricPrompt.AuthenticationResult(model.cryptoObject, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
}

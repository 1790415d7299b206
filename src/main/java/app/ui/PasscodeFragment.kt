/*
 * Lets the user pick PIN or biometric sign-in with two switches and stores each choice through the
 * view model. Turning one switch on turns the other off, and both may be off. Biometric readiness
 * enables or disables the biometric controls. When biometrics are unavailable, that row and its
 * divider are hidden.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.viewModels
import app.ui2.ClickDispatcher
import com.google.android.material.switchmaterial.SwitchMaterial
import ru.cyvezo.transport.fragment.SignupSecureFragmentViewModel
import ru.ps55.omka.R

class PasscodeFragment : HiltFragmentFoxtrot() {

    private val viewModel: SignupSecureFragmentViewModel by viewModels()

        lateinit var passcode: SwitchMaterial
        lateinit var biometric: SwitchMaterial
        lateinit var fingerprintText: TextView
        lateinit var pinDivider: View



        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {

            super.onCreateView(inflater, container, savedInstanceState)
            val view = inflater.inflate(R.layout.fragment_signup_secure, container, false)


            passcode = view.findViewById(R.id.appEnterPinSwitch)
            biometric = view.findViewById(R.id.appEnterFingerprintSwitch)
            fingerprintText = view.findViewById(R.id.appEnterFingerprint)
            pinDivider = view.findViewById(R.id.appEnterPinDivider)

            // Readiness only toggles the enabled state; visibility is handled separately by
            // isBiometricAvailable.
            viewModel.isBiometricReady.observe(viewLifecycleOwner) { isReady ->
                biometric.isEnabled = isReady
                fingerprintText.isEnabled = isReady
            }

            // Trace for turning biometric on: it saves biometric true and PIN false, then
            // unchecking passcode fires its listener with false. That listener saves PIN false
            // again and sets passcode unchecked, which is already the case, so the chain stops
            // with biometric on and PIN off.
            biometric.setOnCheckedChangeListener { _: CompoundButton, b: Boolean ->
                viewModel.saveIsBiometricEnabled(b)
                if(b){
                    viewModel.saveIsPinEnabled(!b)
                    passcode.isChecked=false
                }
                else{
                    // Only reached when biometric goes off while passcode is on; it saves false
                    // again and sets biometric unchecked, which is already the case, so no further
                    // callback fires.
                    if(passcode.isChecked){
                        viewModel.saveIsBiometricEnabled(b)
                        biometric.isChecked=false
                    }
                }

            }

            // This mirrors the biometric listener: turning PIN on saves biometric false and
            // unchecks the biometric switch, whose listener then settles the same way.
            passcode.setOnCheckedChangeListener { _: CompoundButton, b: Boolean ->
                viewModel.saveIsPinEnabled(b)
                if(b){
                    viewModel.saveIsBiometricEnabled(!b)
                    biometric.isChecked=false
                }
                else{
                    if(biometric.isChecked){
                        viewModel.saveIsPinEnabled(b)
                        passcode.isChecked=false
                    }
                }
            }

            view.findViewById<Button>(R.id.buttonNext).setOnClickListener(ClickDispatcher(this, 18))

            // Nothing here makes these views visible again if availability later becomes true.
            viewModel.isBiometricAvailable.observe(viewLifecycleOwner) { e ->
                if (!e) {

                    fingerprintText.visibility = View.GONE
                    pinDivider.visibility = View.GONE
                    biometric.visibility = View.GONE
                }
            }




            return view

        }
}

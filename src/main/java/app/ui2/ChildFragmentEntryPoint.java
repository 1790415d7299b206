/*
 * Declares a no-argument injection call that Hilt_SignupFragment makes on attach.
 */
package app.ui2;

public interface ChildFragmentEntryPoint {
    void injectSignupFragment();

}

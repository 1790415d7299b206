/*
 * Declares the no-argument injection call that Hilt_SplashFragment makes on its first attach.
 */
package app.ui2;

public interface ReceiverEntryPoint {
    void injectSplashFragment();

}

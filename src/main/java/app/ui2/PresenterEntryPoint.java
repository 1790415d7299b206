/*
 * Declares the no-argument injection call that Hilt_TransportCardFragment makes on its first
 * attach.
 */
package app.ui2;

public interface PresenterEntryPoint {
    void injectTransportCardFragment();

}

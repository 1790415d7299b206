/*
 * Declares a no-argument injection call that Hilt_ProfileFragment makes on its first attach.
 */
package app.ui2;

public interface MapFragmentEntryPoint {
    void injectProfileFragment();

}

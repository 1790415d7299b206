/*
 * Declares the no-argument injection call that Hilt_PinPadFragment makes on its first attach.
 */
package app.ui2;

public interface ReceiptEntryPoint {
    void inject();

}

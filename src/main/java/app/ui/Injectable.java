/*
 * Declares inject4(). HiltFragmentTen casts its component to this type and calls it once.
 */
package app.ui;

public interface Injectable {
    void inject4();
}

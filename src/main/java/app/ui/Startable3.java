/*
 * Declares start2(). HiltFragmentEight calls it once on its component after attach.
 */
package app.ui;

public interface Startable3 {
    void start2();
}

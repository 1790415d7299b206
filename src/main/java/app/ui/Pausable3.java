/*
 * Declares pause2(), a single no-argument method implementers must supply.
 */
package app.ui;

public interface Pausable3 {
    void pause2();
}

/*
 * Declares resume(), a single no-argument method implementers must supply.
 */
package app.ui;

public interface Resumable3 {
    void resume();
}

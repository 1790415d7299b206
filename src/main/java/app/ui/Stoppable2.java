/*
 * Declares stop(), a single no-argument method implementers must supply.
 */
package app.ui;

public interface Stoppable2 {
    void stop();
}

/*
 * Declares one no-argument void callback, onClose, for implementers to supply.
 */
package app.ui;

public interface Closeable {

    void onClose();
}

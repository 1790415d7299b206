/*
 * Declares close(), one no-argument method that implementers must provide.
 */
package app.ui;

public interface Closeable3 {
    void close();
}

/*
 * Declares one no-argument void callback, onRefresh, for implementers.
 */
package app.ui;

public interface Refreshable {

    void onRefresh();
}

/*
 * Declares one no-argument void method, refresh, for implementers to supply.
 */
package app.ui;

public interface Refreshable4 {
	public void refresh();
}

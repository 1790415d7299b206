/*
 * Declares one no-argument void method, update, for implementers to supply.
 */
package app.ui;

public interface Updatable2 {
	public void update();
}

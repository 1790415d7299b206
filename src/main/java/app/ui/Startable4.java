/*
 * Declares one no-argument void method, start3, for implementers to supply.
 */
package app.ui;

public interface Startable4 {
	public void start3();
}

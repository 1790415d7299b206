/*
 * Declares one no-argument void method, load3, for implementers to supply.
 */
package app.ui;

public interface Loadable4 {
	public void load3();
}

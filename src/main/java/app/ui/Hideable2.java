/*
 * Declares one no-argument void method, hide, for implementers to supply.
 */
package app.ui;

public interface Hideable2 {
	public void hide();
}

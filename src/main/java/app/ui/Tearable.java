/*
 * Single-method contract: implementers supply a no-argument void tearDown().
 */
package app.ui;

public interface Tearable {
	public void tearDown();
}

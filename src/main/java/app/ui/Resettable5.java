/*
 * Single-method contract: implementers supply a no-argument void reset().
 */
package app.ui;

public interface Resettable5 {
	public void reset();
}

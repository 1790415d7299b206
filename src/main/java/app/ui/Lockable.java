/*
 * Single-method contract: implementers supply a no-argument void lock().
 */
package app.ui;

public interface Lockable {
	public void lock();
}

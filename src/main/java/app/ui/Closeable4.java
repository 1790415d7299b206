/*
 * Declares one no-argument void method, close2, for implementers to supply.
 */
package app.ui;

public interface Closeable4 {
	public void close2();
}

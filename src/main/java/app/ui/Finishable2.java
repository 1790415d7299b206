/*
 * Declares finish(), which InjectedFragmentX calls on its Hilt component at first attach.
 */
package app.ui;

public interface Finishable2 {
	public void finish();
}

/*
 * Declares the no-argument injection call that NewMainActivityInjector makes when a context first
 * arrives.
 */
package app.ui2;

public interface NewMainEntryPoint {
    void injectNewMainActivity();

}

/*
 * Declares the no-argument injection call that ScanActivityInjector makes once per activity.
 */
package app.ui2;

public interface ScanEntryPoint {
    void inject();

}

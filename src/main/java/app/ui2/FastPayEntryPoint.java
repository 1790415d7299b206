/*
 * Declares the no-argument injection call that FastPayActivityInjector makes once per activity.
 */
package app.ui2;

public interface FastPayEntryPoint {

    void injectFastPayActivity();

}

/*
 * Single-callback contract; HiltContextFragmentB calls inject on its generated Hilt component.
 */
package app.ui;

public interface Attachable {
    void inject();

}

/*
 * Declares void onPause(); HiltFragmentGolf casts its component to this type.
 */
package app.ui;

public interface Pausable {

    void onPause();
}

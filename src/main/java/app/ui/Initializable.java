/*
 * Declares initialize(). HiltFragmentOne casts its component to this type and calls it.
 */
package app.ui;

public interface Initializable {
    void initialize();
}

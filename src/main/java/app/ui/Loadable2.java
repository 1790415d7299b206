/*
 * Single-callback contract; HiltContextFragmentF calls load2 on its generated Hilt component.
 */
package app.ui;

public interface Loadable2 {
    void load2();
    
}

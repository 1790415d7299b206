package app.ui;

/**
 * The fragment component is cast to this type to inject a HiltFragmentSeven subclass (AboutFragment).
 */
public interface ComponentFive {
    void injectFragment();
}

package app.ui;

/**
 * The fragment component is cast to this type to inject DeviceListFragment (InjectedFragment).
 */
public interface HiltInjectorB {
    void inject();
}

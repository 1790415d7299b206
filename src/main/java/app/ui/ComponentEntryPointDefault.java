package app.ui;

/**
 * The fragment component is cast to this type to inject VirtualCardRestoreBottomSheetFragment (HiltFragmentBase's default index).
 */
public interface ComponentEntryPointDefault {
    void initialize();
}

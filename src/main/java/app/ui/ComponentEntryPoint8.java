package app.ui;

/**
 * The fragment component is cast to this type to inject ServicePointBottomSheetDialogFragment (HiltFragmentBase index 8).
 */
public interface ComponentEntryPoint8 {
    void init();
}

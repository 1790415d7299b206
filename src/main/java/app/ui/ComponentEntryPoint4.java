package app.ui;

/**
 * The fragment component is cast to this type to inject LanguageBottomSheetDialogFragment (HiltFragmentBase index 4).
 */
public interface ComponentEntryPoint4 {
    void setup();
}

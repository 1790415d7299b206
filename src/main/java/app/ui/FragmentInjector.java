package app.ui;

/**
 * Entry point interface used when SignupConfirmFragment is attached.
 */
public interface FragmentInjector {
    /**
     * Called at most once per fragment instance, during its first attach.
     */
    void inject();
}

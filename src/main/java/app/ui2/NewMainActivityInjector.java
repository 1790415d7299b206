package app.ui2;

import ru.cyvezo.transport.activity.Hilt_NewMainActivity;
import ru.cyvezo.transport.activity.NewMainActivity;

import injection.ActivityInjector;

/**
 * Injects the activity at most once, guarded by the activity's own injected flag.
 */
public final class NewMainActivityInjector implements ActivityInjector {
    public final Hilt_NewMainActivity activity;
    public NewMainActivityInjector(final Hilt_NewMainActivity activity) {
        this.activity=activity;
    }
    @Override
    public final void inject() {
        if (!activity.injected) {
            // The flag is set before injection, so a nested call does not inject again, even if
            // injection throws.
            activity.injected = true;
            NewMainEntryPoint newMainEntryPoint=((NewMainEntryPoint) activity.generatedComponent());
            NewMainActivity newMainActivity=(NewMainActivity) activity;
            newMainEntryPoint.injectNewMainActivity();

        }

    }
}

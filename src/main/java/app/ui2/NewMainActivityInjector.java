/*
 * Injects a Hilt_NewMainActivity the first time its context becomes available, by casting the
 * activity's generated component to NewMainEntryPoint and calling its no-argument injection
 * method.
 */
package app.ui2;

import ru.cyvezo.transport.activity.Hilt_NewMainActivity;
import ru.cyvezo.transport.activity.NewMainActivity;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public final class NewMainActivityInjector implements OnContextAvailableListener {
    public final Hilt_NewMainActivity activity;
    public NewMainActivityInjector(final Hilt_NewMainActivity activity) {
        this.activity=activity;
    }
    @Override
    public final void onContextAvailable(Context context) {
        // The injected flag on the activity is set before the call, so any later context callback
        // leaves it alone.
        if (!activity.injected) {
            activity.injected = true;
            NewMainEntryPoint newMainEntryPoint=((NewMainEntryPoint) activity.generatedComponent());
            NewMainActivity newMainActivity=(NewMainActivity) activity;
            newMainEntryPoint.injectNewMainActivity();

        }

    }
}

/*
 * Performs one-time injection of a Hilt_FastPayActivity when its context arrives, by casting the
 * activity's generated component to FastPayEntryPoint and calling its no-argument injection
 * method.
 */
package app.ui2;

import ru.cyvezo.transport.activity.FastPayActivity;
import ru.cyvezo.transport.activity.Hilt_FastPayActivity;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public final class FastPayActivityInjector implements OnContextAvailableListener {
    public final Hilt_FastPayActivity activity;
    public FastPayActivityInjector(final Hilt_FastPayActivity activity) {
        this.activity=activity;
    }
    @Override
    public final void onContextAvailable(Context context) {
        // The activity's injected flag guards the call and is set first, so only the first context
        // callback reaches the entry point.
        if (!activity.injected) {
            activity.injected = true;
            FastPayEntryPoint fastPayEntryPoint=((FastPayEntryPoint) activity.generatedComponent());
            FastPayActivity fastPayActivity=(FastPayActivity) activity;
            fastPayEntryPoint.injectFastPayActivity();

        }

    }
}

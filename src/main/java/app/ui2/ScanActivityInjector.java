/*
 * Injects a Hilt_ScanActivity once, when its context first becomes available, through the
 * ScanEntryPoint cast from the activity's generated component.
 */
package app.ui2;

import ru.cyvezo.transport.activity.Hilt_ScanActivity;
import ru.cyvezo.transport.activity.ScanActivity;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public final class ScanActivityInjector implements OnContextAvailableListener {
    public final Hilt_ScanActivity activity;
    public ScanActivityInjector(final Hilt_ScanActivity activity) {
        this.activity=activity;
    }
    @Override
    public final void onContextAvailable(Context context) {
        // The flag is set before injecting and never reset, so only the first context callback
        // injects.
        if (!activity.injected) {
            activity.injected = true;
            ScanEntryPoint scanEntryPoint=((ScanEntryPoint) activity.generatedComponent());
            ScanActivity scanActivity=(ScanActivity) activity;
            scanEntryPoint.inject();
        }
    }
}

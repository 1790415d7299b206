/*
 * Handles a click by calling logout or removeProfile on the settings fragment's view model, chosen
 * by the action code given at construction, then dismissing the dialog.
 */
package app.ui;

import android.view.View;

import ru.cyvezo.transport.fragment.SettingsFragmentViewModel;

public final class SettingsActionClickListener implements View.OnClickListener {
    public final int action;
    public final SettingsFragment fragment;
    public final app.util.MessageDialog dialog;

    public SettingsActionClickListener(SettingsFragment settingsFragment,
            app.util.MessageDialog logoutDialog,
            int action){
        this.action = action;
        fragment = settingsFragment;
        dialog = logoutDialog;
        
    }
    
    @Override
    public final void onClick(View view) {
        // Only action 0 logs out; every other value, negative ones included, removes the profile.
        switch (action) {
            case 0:{
                int REQUEST_NONE = SettingsFragment.REQUEST_NONE;
                // The view model is fetched from the fragment at click time rather than stored by
                // the constructor.
                SettingsFragmentViewModel viewModel = fragment.getSettingsViewModel();
                viewModel.logout();
                // Dismissed after the view-model call, so the dialog stays open if that call
                // throws.
                dialog.dismiss();
                break;
            }
            default:{
                int REQUEST_NONE = SettingsFragment.REQUEST_NONE;
                SettingsFragmentViewModel viewModel = fragment.getSettingsViewModel();
                viewModel.removeProfile();
                dialog.dismiss();
                break;
            }
        }
    }
    
}

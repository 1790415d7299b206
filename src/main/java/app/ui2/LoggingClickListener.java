/*
 * A click listener whose reaction is chosen by an integer action code fixed when it is created.
 * Each click switches on that code. Depending on the case, it reads an int initMarker from
 * FastPayActivity, NewMainActivity or ClickTarget, or a String TAG from DrawerBottomSheetFragment
 * or FavoriteCardBottomSheet, into a local variable.
 */
package app.ui2;

import android.view.View;

import app.common.ClickTarget;
import app.ui.DrawerBottomSheetFragment;
import app.ui.FavoriteCardBottomSheet;
import ru.cyvezo.transport.activity.FastPayActivity;
import ru.cyvezo.transport.activity.NewMainActivity;

public final class LoggingClickListener implements View.OnClickListener {
    /**
     * Any int is accepted: 0 to 27 have their own cases, and every other value, including
     * negatives, goes to default.
     */
    public final int action;

    public LoggingClickListener(int action) {
        this.action = action;
    }

    // Each case only reads a static field of the class it belongs to.
    @Override
    public final void onClick(View view) {
        // Arrow cases never fall through, so listing 16 before 6 to 15 changes nothing. Actions 16
        // through 27 read the same DrawerBottomSheetFragment TAG, while 3, 4 and 6 to 15 do
        // nothing.
        switch (action) {
            case 0 -> {
                int marker = FastPayActivity.initMarker;
            }
            case 1 -> {
                int marker = FastPayActivity.initMarker;
            }
            case 2 -> {
                int marker = NewMainActivity.initMarker;
            }
            case 3, 4 -> {
            }
            case 5 -> {
                int marker = ClickTarget.initMarker;
            }
            case 16 -> {
                String tag = DrawerBottomSheetFragment.TAG;
            }
            case 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 -> {
            }
            case 17 -> {
                String tag = DrawerBottomSheetFragment.TAG;
            }
            case 18 -> {
                String tag = DrawerBottomSheetFragment.TAG;
            }
            case 19 -> {
                String tag = DrawerBottomSheetFragment.TAG;
            }
            case 20 -> {
                String tag = DrawerBottomSheetFragment.TAG;
            }
            case 21 -> {
                String tag = DrawerBottomSheetFragment.TAG;
            }
            case 22 -> {
                String tag = DrawerBottomSheetFragment.TAG;
            }
            case 23 -> {
                String tag = DrawerBottomSheetFragment.TAG;
            }
            case 24 -> {
                String tag = DrawerBottomSheetFragment.TAG;
            }
            case 25 -> {
                String tag = DrawerBottomSheetFragment.TAG;
            }
            case 26 -> {
                String tag = DrawerBottomSheetFragment.TAG;
            }
            case 27 -> {
                String tag = DrawerBottomSheetFragment.TAG;
            }
            // Reached for codes of 28 and above and for negative codes; for example, action 40
            // reads FavoriteCardBottomSheet.TAG.
            default -> {
                String tag = FavoriteCardBottomSheet.TAG;
            }
        }
    }
}

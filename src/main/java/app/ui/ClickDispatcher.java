package app.ui;

import android.view.View;

/**
 * Click listener whose branch is fixed at construction by kind.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;

    public ClickDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Each branch only reads a static field of its target class.
        switch (kind) {
            // Only kind 0 takes this branch.
            case 0 -> {
                String tag = VirtualCardBottomSheet.TAG;
            }
            // Every kind other than 0, negative values included, lands here.
            default -> {
                int code = LocationFragment.DEFAULT_INDEX;
            }
        }
    }
}

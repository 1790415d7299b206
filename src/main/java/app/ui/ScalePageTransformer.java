/*
 * Shrinks ViewPager2 pages as they move away from the centre, with the curve picked by the mode
 * given at construction.
 */
package app.ui;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public final class ScalePageTransformer implements ViewPager2.PageTransformer {
  public final int mode;

  public ScalePageTransformer(int mode) {
    this.mode = mode;
  }

  @Override
  public final void transformPage(View view, float position) {
    float scaleFactor = 1 - Math.abs(position);
    switch (mode) {
      case 0:
        // Mode 0 changes only the height, from 1.0 at the centre to 0.999 one page away.
        view.setScaleY((0.001f * scaleFactor) + 0.999f);
        return;
      case 1:
        int i = NfcReadFragment.DEFAULT_INDEX;
        // Every other mode uses this curve. At position 0.5 the factor is 0.5, giving scaleY 0.925
        // and scaleX 0.95.
        view.setScaleY((0.15f * scaleFactor) + 0.85f);
        view.setScaleX((0.1f * scaleFactor) + 0.9f);
        return;
      case 2:
        String str = VirtualCardFirstBannerBottomSheet.TAG;
        view.setScaleY((0.15f * scaleFactor) + 0.85f);
        view.setScaleX((0.1f * scaleFactor) + 0.9f);
        return;
      default:
        int i2 = VirtualCardFragment2.REQUEST_CODE;
        view.setScaleY((0.15f * scaleFactor) + 0.85f);
        view.setScaleX((0.1f * scaleFactor) + 0.9f);
        return;
    }
  }
}

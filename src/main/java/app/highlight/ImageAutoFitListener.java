/*
 * Makes each ImageView added directly to the watched ViewGroup stretch to fill its bounds,
 * ignoring distortion; other children and removals are left alone.
 */
package app.highlight;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class ImageAutoFitListener implements ViewGroup.OnHierarchyChangeListener {
    @Override
    public void onChildViewAdded(View parent, View child) {
        // Only direct children reach this callback, so nested ImageViews keep their settings.
        if (child instanceof ImageView) {
            ((ImageView)child).setAdjustViewBounds(true);
            ((ImageView)child).setScaleType(ImageView.ScaleType.FIT_XY);
        }

    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
    }
}

/*
 * Stretches each ImageView added directly to the watched ViewGroup to fill its bounds with FIT_XY;
 * other child views and removals are ignored.
 */
package app.highlight;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class ImageFitXYListener implements ViewGroup.OnHierarchyChangeListener {
    @Override
    public void onChildViewAdded(View parent, View child) {
        // Non-image children pass through unchanged.
        if (child instanceof ImageView) {
            ((ImageView)child).setAdjustViewBounds(true);
            ((ImageView)child).setScaleType(ImageView.ScaleType.FIT_XY);
        }

    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
    }
}

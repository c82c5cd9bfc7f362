/*
 * Listens for children added to a ViewGroup and makes each ImageView child adjust its bounds and
 * stretch its image to fill them. Removed views and views that are not ImageViews are ignored.
 */
package app.highlight;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class MediaHierarchyListener implements ViewGroup.OnHierarchyChangeListener {
    public MediaHierarchyListener() {
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        if (child instanceof ImageView) {
            ((ImageView)child).setAdjustViewBounds(true);
            ((ImageView)child).setScaleType(ImageView.ScaleType.FIT_XY);
        }

    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
    }
}

/*
 * Opens the detail dialog for one highlight row when that row is tapped.
 */
package app.highlight;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

public final class HighlightClickListener implements View.OnClickListener {
    public final int position;
    public final TitleHighlightAdapter adapter;

    @Override
    public final void onClick(View it) {
        FragmentActivity activity = this.adapter.activity;
        JsonObject item = this.adapter.results.get(this.position);
        // The item is looked up in results at click time using the position captured at bind time,
        // then shown together with the adapter's native ads and "@" name.
        DialogHelper.INSTANCE.showDialog(activity, HighlightDetailDialog.factory.newInstance(item, this.adapter.nativeAds, this.adapter.username), null);
    }

    public HighlightClickListener(TitleHighlightAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }
}

package app.highlight;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

/**
 * Opens the detail dialog for one highlight row and passes on the adapter's ad list and username.
 */
public final class HighlightClickListener implements View.OnClickListener {
    public final int position;
    public final TitleHighlightAdapter adapter;

    @Override
    public final void onClick(View it) {
        DialogHelper dialogHelper = DialogHelper.INSTANCE;
        FragmentActivity activity = this.adapter.activity;
        // The list is read at tap time. A list that has shrunk below position throws
        // IndexOutOfBoundsException.
        Object item = this.adapter.results.get(this.position);
        dialogHelper.showDialog(activity, HighlightDetailDialog.factory.newInstance((JsonObject) item, this.adapter.nativeAds, this.adapter.username), null);
    }

    public HighlightClickListener(TitleHighlightAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }
}

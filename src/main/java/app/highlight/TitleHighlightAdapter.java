/*
 * Lists highlights as rows, each with a cover thumbnail loaded through Picasso and the title
 * prefixed with "@". The results list is kept by reference, so the caller's list and the adapter's
 * stay one object. Tapping a row hands the adapter and row position to HighlightClickListener,
 * which reads results, nativeAds, username and activity from this adapter to open the detail
 * dialog. nativeAds and username are not used for drawing, only passed on to that dialog.
 */
package app.highlight;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import dralara.instastorysave.ig.R;

public final class TitleHighlightAdapter extends RecyclerView.Adapter {
    public final ArrayList<JsonObject> results;
    public final ArrayList<UnifiedNativeAd> nativeAds;
    public final String username;
    public final FragmentActivity activity;

    @Override
    public int getItemCount() {
        // Follows the shared list directly, so the count always equals its current size.
        return this.results.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_highlight_result, parent, false);
        // Every row uses the same layout; viewType is ignored.
        return new HighlightViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final HighlightViewHolder viewHolder = (HighlightViewHolder) holder;
        // Each item needs a "title" string and a "cover_media_cropped_thumbnail" object with a
        // "url"; a title of "Trip" shows as "@Trip".
        String title = "@" + results.get(position).get("title").getAsString();
        Picasso.get().load(Uri.parse(results.get(position).getAsJsonObject("cover_media_cropped_thumbnail").get("url").getAsString())).into(viewHolder.avatarView, null);
        viewHolder.titleView.setText(title);
        // A new listener is attached on each bind, holding this position, so a recycled view
        // always opens the item it now shows.
        viewHolder.container.setOnClickListener(new HighlightClickListener(this, position));
    }

    /**
     * Looks up the three row views once per holder; a layout whose views have other types fails
     * here with ClassCastException.
     */
    public static final class HighlightViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final TextView titleView;
        public final ImageView avatarView;

        public HighlightViewHolder(View itemView) {
            super(itemView);
            View container = itemView.findViewById(R.id.llDetailHighlight);
            this.container = (LinearLayout) container;
            View titleView = itemView.findViewById(R.id.tvTitleHighlight);
            this.titleView = (TextView) titleView;
            View avatarView = itemView.findViewById(R.id.imageViewTitleHighlight);
            this.avatarView = (ImageView) avatarView;
        }
    }

    /**
     * None of the arguments is copied: the lists are the caller's own objects.
     */
    public TitleHighlightAdapter(ArrayList<JsonObject> resultData, ArrayList<UnifiedNativeAd> resultNativeAd, String username, FragmentActivity activity) {
        super();
        this.results = resultData;
        this.nativeAds = resultNativeAd;
        this.username = username;
        this.activity = activity;
    }
}

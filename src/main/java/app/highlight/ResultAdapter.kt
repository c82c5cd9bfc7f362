/*
 * Each JsonObject in results becomes one of two row kinds. getItemViewType marks a row as an ad
 * slot when it has a postType key, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it. Owner rows load the avatar with Picasso, and a tap shows a dialog
 * built from that row and the shared nativeAds list.
 */
package app.highlight

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso
import kotlin.random.Random
import dralara.instastorysave.ig.R

/**
 * The main list: one row per story owner that GettingStoriesCoroutine found, showing the avatar
 * and the name; a tap opens that owner's stories and highlights. A row carrying a "postType" key
 * is an ad slot.
 */
class ResultAdapter(private val results: ArrayList<JsonObject>, private val nativeAds: ArrayList<UnifiedNativeAd>,
                    private val activity: FragmentActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = results.size

    /**
     * Only the key's presence counts. Gson's get gives null for an absent key, so any value under
     * postType makes the row type 1.
     */
    override fun getItemViewType(position: Int) = if (results[position].get("postType") == null) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) ResultViewHolder(inflater.inflate(R.layout.list_result, parent, false))
        else StoryAdapter.AdViewHolder(inflater.inflate(R.layout.ad_unified_story, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val owner = results[position]
        if (holder is ResultViewHolder) {
            Picasso.get().load(Uri.parse(owner.get("profile_pic_url").asString)).into(holder.avatar, null)
            holder.username.text = owner.get("username").asString
            // The listener keeps the owner object rather than the position, so a tap opens the
            // entry the row was bound with.
            holder.itemView.setOnClickListener {
                DialogHelper.showDialog(activity, StoryHighlightsDialog.factory.create(owner, nativeAds))
            }
        } else if (holder is StoryAdapter.AdViewHolder) {
            // A new ad is drawn on every bind, so a recycled ad row may show a different ad.
            // nativeAds must not be empty, or nextInt throws. With three ads the index is 0, 1 or
            // 2.
            val ad = nativeAds[Random.nextInt(0, nativeAds.size)]
            (holder.adView.headlineView as TextView).text = ad.headline
            (holder.adView.bodyView as TextView).text = ad.body
            (holder.adView.callToActionView as Button).text = ad.callToAction
            holder.adView.setNativeAd(ad)
        }
    }

    class ResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.imageViewAvatar)
        val username: TextView = itemView.findViewById(R.id.tvUsername)
    }
}

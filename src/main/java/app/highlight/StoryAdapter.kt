/*
 * Binds a list of story JSON objects to RecyclerView rows, mixing in native ad cards.
 * getItemViewType marks a row as an ad when its object has a "postType" key. onCreateViewHolder
 * inflates the story or ad layout for that type, and onBindViewHolder fills the row. Ad rows take
 * a random ad from resultNativeAd. Story rows get a thumbnail, a video badge, a download button
 * and a repost button, and each download or repost tap calls the optional listener's
 * onActionCounted.
 */
package app.highlight

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso
import java.util.ArrayList
import kotlin.random.Random
import dralara.instastorysave.ig.R

class StoryAdapter(private val resultData: ArrayList<JsonObject>, private val resultNativeAd: ArrayList<UnifiedNativeAd>, private val username: String,
                   private val activity: FragmentActivity, private val listener: HostListener?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * getItemViewType only returns 0 or 1, so these two branches cover every row.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            0 -> {
                val vh = holder as StoryAdapter.StoryViewHolder

                // Each story object must have id, display_url, video_url and is_video. Gson's get
                // returns null for a missing key, so asString or asBoolean would then fail.
                // video_url is read even for images.
                val id = resultData[position].get("id").asString
                val displayUrl = resultData[position].get("display_url").asString
                val videoUrl = resultData[position].get("video_url").asString
                val isImage = !resultData[position].get("is_video").asBoolean
                if (!isImage) {
                    vh.videoBadge.visibility = View.VISIBLE
                }
                else {
                    vh.videoBadge.visibility = View.GONE
                }

                Picasso.get().load(Uri.parse(displayUrl)).into(vh.thumbnail, null)

                // Holds the URL handed to the repost dialog: display_url for images and video_url
                // for videos. It is set before any click can read it.
                var linkUrl = ""

                if (isImage) {
                    vh.videoBadge.visibility = View.GONE
                    // Listeners are set again on every bind because holders are recycled.
                    // Otherwise a reused row would download the story it showed before. For
                    // example, username "user" and id "123" give "user_123.jpg".
                    vh.downloadButton.setOnClickListener {
                        val filename = "${username}_${id}.jpg"
                        Downloader.enqueueStoryDownload(activity.applicationContext, displayUrl, filename)
                        val msg = activity.getString(R.string.started_download, filename)
                        Toast.makeText(activity.applicationContext, msg, Toast.LENGTH_SHORT).show()
                        listener?.onActionCounted()
                    }
                    linkUrl = displayUrl
                }
                else {
                    vh.videoBadge.visibility = View.VISIBLE
                    vh.downloadButton.setOnClickListener {
                        val filename = "${username}_${id}.mp4"
                        Downloader.enqueueStoryDownload(activity.applicationContext, videoUrl, filename)
                        val msg = activity.getString(R.string.started_download, filename)
                        Toast.makeText(activity.applicationContext, msg, Toast.LENGTH_SHORT).show()
                        listener?.onActionCounted()
                    }
                    linkUrl = videoUrl
                }
                vh.repostButton.setOnClickListener {
                    // Passing StoryHighlightsDialog's simple name makes RepostDialog save to and
                    // read from StorySaverIGRepost. Only HighlightDetailDialog's name selects the
                    // other folder.
                    DialogHelper.showDialog(activity, RepostDialog.newInstance(isImage, linkUrl, StoryHighlightsDialog::class.java.simpleName))
                    listener?.onActionCounted()
                }
            }

            1 -> {
                val vh = holder as StoryAdapter.AdViewHolder
                // A new ad is drawn on each bind, so scrolling back to the same position may show
                // a different ad. nextInt(0, size) throws when resultNativeAd is empty, so any ad
                // row needs at least one loaded ad.
                val adIndex = Random.nextInt(0, resultNativeAd.size)
                val ad = resultNativeAd[adIndex]
                val adView = vh.adView

                (adView.headlineView as TextView).text = ad.headline
                (adView.bodyView as TextView).text = ad.body
                (adView.callToActionView as Button).text = ad.callToAction

                adView.mediaView.setOnHierarchyChangeListener(ImageAutoFitListener())

                val icon = ad.icon
                // Visibility is set in both branches, because a recycled holder may still have the
                // icon hidden from an earlier ad without one. The star rating below is handled the
                // same way.
                if (icon == null) {
                    adView.iconView.visibility = View.GONE
                } else {
                    (adView.iconView as ImageView).setImageDrawable(icon.drawable)
                    adView.iconView.visibility = View.VISIBLE
                }

                val starRating = ad.starRating
                if (starRating == null) {
                    adView.starRatingView.visibility = View.GONE
                } else {
                    (adView.starRatingView as RatingBar).rating = starRating.toFloat()
                    adView.starRatingView.visibility = View.VISIBLE
                }

                // Comes after all asset views are filled. It ties the ad object to this view so
                // the SDK can handle its clicks and impressions.
                adView.setNativeAd(ad)

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than 1 gets the story layout.
        if (viewType != 1) {
            val itemView = LayoutInflater.from(parent.context)  .inflate(R.layout.list_story_result, parent, false)
            return StoryViewHolder(itemView)

        }
        else {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.ad_unified_story, parent, false)
            return AdViewHolder(itemView)

        }
    }

    override fun getItemCount(): Int {
        return resultData.size
    }

    /**
     * Only the presence of "postType" counts, whatever its value: {"postType": 0} still gives an
     * ad row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (resultData[position].get("postType") != null) 1 else 0
    }

    class StoryViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.imageView)
        val videoBadge: ImageView = itemView.findViewById(R.id.imageViewBadgeVideo)
        val repostButton: Button = itemView.findViewById(R.id.btnRepost)
        val downloadButton: Button = itemView.findViewById(R.id.btnDownload)
    }

    class AdViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val adView: UnifiedNativeAdView

        init {
            // Registers each asset view with the ad view once per holder. onBindViewHolder then
            // casts them back, so the layout must really hold a TextView, Button, ImageView and
            // RatingBar under these ids.
            val view = itemView.findViewById<View>(R.id.ad_view) as UnifiedNativeAdView
            view.mediaView = view.findViewById<MediaView>(R.id.ad_media)
            view.headlineView = view.findViewById(R.id.ad_headline)
            view.bodyView = view.findViewById(R.id.ad_body)
            view.callToActionView = view.findViewById(R.id.ad_call_to_action)
            view.iconView = view.findViewById(R.id.ad_icon)
            view.starRatingView = view.findViewById(R.id.ad_stars)
            adView = view
        }
    }
}

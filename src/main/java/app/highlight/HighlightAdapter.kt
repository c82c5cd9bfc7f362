/*
 * Shows a RecyclerView list that mixes highlight posts, read from Gson JsonObject entries, with
 * native ad slots. Each position's view type depends on whether its entry has a "postType" key,
 * and that type picks both the row layout and how the row is bound. Post rows load a thumbnail
 * with Picasso and wire a download button and a repost button, and both report to the optional
 * HostListener. Ad rows show an ad picked at random from the nativeAds pool. The nested download
 * listener reads the adapter's private title, activity and listener to build its file names and
 * messages.
 */
package app.highlight

import android.content.res.Resources
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso
import kotlin.random.Random
import dralara.instastorysave.ig.R

/**
 * resultData holds post entries and ad placeholder entries in display order. title is the prefix
 * of every download file name, and listener may be null, in which case no action is reported.
 */
class HighlightAdapter(val resultData: ArrayList<JsonObject>,
                       val nativeAds: ArrayList<UnifiedNativeAd>,
                       private val title: String,
                       private val activity: FragmentActivity,
                       private val listener: HostListener?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * View type 0 inflates the post layout and every other value inflates the ad layout, so any
     * new row type must be handled here and in onBindViewHolder. The attachToRoot argument is
     * false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            0 -> {
                return HighlightViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.list_detail_highlight_result,
                        parent, false)
                )
            }
            else -> {
                return AdViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.ad_unified_story, parent, false)
                )
            }
        }
    }


    override fun getItemCount() = resultData.size

    /**
     * Only an entry with no "postType" member is a post (0). A member under any value makes the
     * entry an ad slot (1).
     */
    override fun getItemViewType(position: Int): Int {
        return if (resultData[position].get("postType") == null)
            0
        else
            1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (getItemViewType(position)) {
            0 -> {
                val vhCast = holder as HighlightViewHolder

                //Get data
                val id = resultData[position].get("id").asString
                // display_url serves as the thumbnail for every post and as the download and
                // repost source for images.
                val displayUrl = resultData[position].get("display_url").asString


                // video_url and is_video are read for every post, images included, so each post
                // entry must carry both keys. An entry missing either one fails here on the call
                // on a null element.
                var videoUrl = resultData[position].get("video_url").asString
                var isImage = !resultData[position].get("is_video").asBoolean

                //Show video icon if is video
                if (isImage) {
                    vhCast.badgeVideo.visibility = View.GONE
                } else {
                    vhCast.badgeVideo.visibility = View.VISIBLE
                }

                //Set post image
                Picasso.get().load(Uri.parse(displayUrl)).into(vhCast.thumbnail, null)

                //Set on download click and on repost click
                var url = ""
                // Images use download type 0 with display_url, and videos use type 1 with
                // video_url. The chosen url is also captured for the repost click.
                if (isImage) {
                    vhCast.badgeVideo.visibility = View.GONE
                    vhCast.downloadButton.setOnClickListener(DownloadClickListener(0, this, id, displayUrl))
                    url = displayUrl
                } else {
                    vhCast.badgeVideo.visibility = View.VISIBLE
                    vhCast.downloadButton.setOnClickListener(DownloadClickListener(1, this, id, videoUrl))
                    url = videoUrl
                }
                // The click handler captures isImage and url from this bind, so it always matches
                // the entry the row held when it was last bound.
                vhCast.repostButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val detailDialogFragmentName = HighlightDetailDialog::class.java.simpleName
                        DialogHelper.showDialog(
                            activity,
                            RepostDialog.newInstance(isImage, url, detailDialogFragmentName)
                        )
                        // Both repost and download clicks report through onActionCounted on the
                        // listener; a null listener just skips the callback.
                        listener?.onActionCounted()
                    }
                })
            }
            1 -> {
                val adViewHolder = holder as AdViewHolder
                // A new ad is drawn on every bind, so an ad row that scrolls out and back may show
                // a different ad. nextInt(0, size) requires nativeAds to hold at least one ad.
                val randomNumber = Random.nextInt(0, nativeAds.size)
                val adData = nativeAds[randomNumber]
                val adView = adViewHolder.adView

                (adView.headlineView as TextView).text = adData.headline

                (adView.bodyView as TextView).text = adData.body

                (adView.callToActionView as Button).text = adData.callToAction

                // The media view adds its content as child views. This listener resizes each image
                // child as it is added.
                adView.mediaView.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                    override fun onChildViewRemoved(parent: View?, child: View?) {

                    }

                    // An image child gets the full screen width and 60% of the screen height,
                    // centered. For example, a 1080×1920 screen gives 1080×1152. Other kinds of
                    // child keep their own layout.
                    override fun onChildViewAdded(parent: View, child: View) {
                        if(child is ImageView){
                            //Adjust to screen width
                            val width = Resources.getSystem().displayMetrics.widthPixels
                            val height = Resources.getSystem().displayMetrics.heightPixels
                            child.layoutParams = FrameLayout.LayoutParams(width, height*60/100, Gravity.CENTER)
                        }
                    }
                })


                // Icon and star rating may be missing, so check before trying to display them.
                if (adData.icon == null) {
                    adView.iconView.visibility = View.GONE
                } else {
                    (adView.iconView as ImageView).setImageDrawable(
                        adData.icon.drawable)
                    adView.iconView.visibility = View.VISIBLE
                }

                if (adData.starRating == null) {
                    adView.starRatingView.visibility = View.GONE
                } else {
                    (adView.starRatingView as RatingBar).rating = adData.starRating.toFloat()
                    adView.starRatingView.visibility = View.VISIBLE
                }

                // Tells the Google Mobile Ads SDK that the native ad view is populated.
                adView.setNativeAd(adData)
            }
        }

    }

    /**
     * Type 0 saves a .jpg and type 1 saves a .mp4, and any other value does nothing. With title
     * "trip" and postId "42", an image is saved as "trip_42.jpg". The same name appears in the
     * started_download toast, and the action is then reported to the listener.
     */
    class DownloadClickListener(private val id: Int, private val adapter: HighlightAdapter, private val postId: String, private val displayUrl: String): View.OnClickListener{
        override fun onClick(view: View?) {
            when(id){
                0 -> {
                    val filename = "${adapter.title}_${postId}.jpg"
                    Downloader.enqueueHighlightDownload(adapter.activity.applicationContext, displayUrl, filename)
                    Toast.makeText(adapter.activity.applicationContext, adapter.activity.getString(R.string.started_download, filename), Toast.LENGTH_SHORT).show()
                    adapter.listener?.onActionCounted()
                }
                1 -> {
                    val filename = "${adapter.title}_${postId}.mp4"
                    Downloader.enqueueHighlightDownload(adapter.activity.applicationContext, displayUrl, filename)
                    Toast.makeText(adapter.activity.applicationContext, adapter.activity.getString(R.string.started_download, filename), Toast.LENGTH_SHORT).show()
                    adapter.listener?.onActionCounted()
                }
            }
        }
    }

    /**
     * Child views are looked up once per holder and reused on every bind.
     */
    class HighlightViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val thumbnail: ImageView = itemView.findViewById(R.id.imageView)
        val badgeVideo: ImageView = itemView.findViewById(R.id.imageViewBadgeVideo)
        val repostButton: Button = itemView.findViewById(R.id.btnRepost)
        val downloadButton: Button = itemView.findViewById(R.id.btnDownload)
    }
    /**
     * The asset views are registered with UnifiedNativeAdView once at creation. onBindViewHolder
     * can then cast and fill headlineView, bodyView and the rest without looking them up again.
     */
    class AdViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val adView = itemView.findViewById<View>(R.id.ad_view) as UnifiedNativeAdView
        init {
            adView.setMediaView(adView.findViewById(R.id.ad_media))
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline))
            adView.setBodyView(adView.findViewById(R.id.ad_body))
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action))
            adView.setIconView(adView.findViewById(R.id.ad_icon))
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars))
        }
    }

}

package app.highlight

import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import dralara.instastorysave.ig.R

/**
 * Loads the items of highlight contentId into highlights. Every exit path dismisses the loading
 * dialog first and then calls hostListener, on failure as well as on success.
 */
suspend fun HighlightDetailDialog.runDetailHighlightSaver(rootView: View) {
    val dialog = DialogHelper.showLoadingDialog(rootView.context)
    val requestParams = withContext(Dispatchers.IO) {
        // The id is placed into the variables JSON without escaping, so it must not contain a
        // quote or a backslash.
        try {
            SessionData.site() + "/graphql/query/?query_hash=" + SessionData.queryHash + "&variables=" + "{\"reel_ids\":[],\"tag_names\":[],\"location_ids\":[],\"highlight_reel_ids\":[\"" + contentId + "\"],\"precomposed_overlay\":false,\"show_story_viewer_list\":true,\"story_viewer_fetch_count\":50,\"story_viewer_cursor\":\"\",\"stories_video_dash_manifest\":false}"
        } catch (e: Exception) {
            null
        }
    }

    if (requestParams == null) {
        dialog.dismiss()
        hostListener?.onShowAd()
        val noHightlight = this.getString(R.string.no_highlight)
        Snackbar.make(rootView, noHightlight, Snackbar.LENGTH_LONG).show()
        return
    }
    val responseData = withContext(Dispatchers.IO) {
        try {
            // A request that takes over 30 seconds fails. A network error, a timeout or a body that
            // is not JSON gives null.
            Jsoup
                .connect(requestParams)
                .ignoreContentType(true)
                .userAgent(SessionData.userAgent)
                .timeout(30000)
                .header("Cookie", SessionData.cookies)
                .get()
                .body()
                .text()
                .let { it -> Gson().fromJson(it, JsonObject::class.java) }
        } catch (e: Exception) {
            null
        }
    }

    // no response
    if (responseData == null) {
        dialog.dismiss()
        hostListener?.onShowAd()
        val getMediaFail = this.getString(R.string.get_media_failed, "[jGJO-LHDJO]")
        Snackbar.make(rootView, getMediaFail, Snackbar.LENGTH_LONG).show()
        return
    }

    // error
    val status = responseData["status"]?.asString
    if (status != "ok") {
        dialog.dismiss()
        hostListener?.onShowAd()
        val getMediaFail = this.getString(R.string.get_media_failed, "[statLHlDJO]")
        Snackbar.make(rootView, getMediaFail, Snackbar.LENGTH_LONG).show()
        return
    }
    // parse to highlightList
    val highlightList = withContext(Dispatchers.IO) {
        val listHighlights = arrayListOf<JsonObject?>()
        try {
            // Only the first reel in reels_media is read, even if more come back.
            responseData.getAsJsonObject("data").getAsJsonArray("reels_media").get(0).asJsonObject.getAsJsonArray("items")
                .forEach { mEdgeRow ->
                    // An item that lacks a field is skipped, and the items after it are kept.
                    try {
                        val endNode = mEdgeRow.asJsonObject
                        val currentRow = JsonObject()
                        currentRow.addProperty("id", endNode["id"].asString)
                        val displayUrl = endNode["display_url"].asString
                        currentRow.addProperty("display_url", displayUrl)
                        //get video
                        val isVideo = endNode["is_video"].asBoolean
                        currentRow.addProperty("is_video", isVideo)
                        // images keep their display url as video url
                        currentRow.addProperty("video_url", if (isVideo) endNode.getAsJsonArray("video_resources")[endNode.getAsJsonArray("video_resources").size() -1].asJsonObject["src"].asString else displayUrl)
                        listHighlights.add(currentRow)
                    } catch (e: Exception) {}
                }

        } catch (e: Exception) {
            // keep the items parsed so far
        }
        listHighlights
    }

    // return a list of JsonObject. A native ad also is a JsonObject (but checked by field "postType")
    val myHighlightList = highlightList
    // The ad becomes the second entry. add(1) also works on a one-item list because the index may
    // equal the size. Example: 3 items become 4, with the ad at index 1.
    if (nativeAds.size > 0 && myHighlightList.isNotEmpty()) {
        val nativeAd = JsonObject()
        nativeAd.addProperty("postType", MediaType.NATIVE_AD.typeName)
        nativeAd.addProperty("displayUrl", "")
        nativeAd.addProperty("videoUrl", "")
        myHighlightList.add(1, nativeAd)
    }

    // The same list object is refilled rather than replaced before the adapter is told that every
    // row changed.
    highlights.clear()
    highlights.addAll(myHighlightList)
    adapter.notifyDataSetChanged()
    updateVisibility()

    dialog.dismiss()
    hostListener?.onShowAd()
}

/*
 * Loads a user's current stories into the story list of a StoryHighlightsDialog. Each network call
 * and parse step runs on Dispatchers.IO, and the results come back to the caller's context, where
 * the dialog, snackbars and adapter are updated. Data moves through one chain: profile page HTML,
 * then the embedded _sharedData JSON, then the user id, then a graphql query URL built from
 * SessionData.queryHash, then the story JSON, then a list of item nodes. The loading dialog shown
 * at the start is dismissed on every exit path. Any failed step ends with a snackbar that names
 * the step by a bracketed tag.
 */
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
 * The dialog is the source of storyData, storiesAdapter, resultNativeAds and hostListener. Its
 * getString resolves the messages, and rootView anchors the snackbars and supplies the context for
 * the loading dialog.
 */
class StorySaveCoroutine(private val scope: StoryHighlightsDialog, private val rootView: View, private val username: String){

    /**
     * Must be called from a coroutine whose context may touch views, because the snackbar, adapter
     * and dialog calls run outside the IO blocks.
     */
    suspend fun runStorySaver() {

        val progressDialog = DialogHelper.showLoadingDialog(rootView.context)

        // Trims the name and removes every "@", not just a leading one, so " @jane " becomes
        // "jane" and "a@b" becomes "ab".
        val modifiedUsername = username.trim().replace("@", "", true)
        // Each early exit dismisses the dialog and calls onShowAd before showing its
        // message, the same as the success path.
        if (modifiedUsername.isEmpty()) {
            progressDialog.dismiss()
            scope.hostListener?.onShowAd()
            Snackbar.make(rootView, scope.getString(R.string.username_empty), Snackbar.LENGTH_LONG).show()
            return
        }

        // Any exception from the request, such as the 30-second timeout or an error status that
        // Jsoup rejects, becomes null. That null is reported as username_not_found.
        val doc = withContext(Dispatchers.IO) {
            try {
                Jsoup.connect("${SessionData.site()}/$modifiedUsername")
                    .userAgent(SessionData.userAgent)
                    .timeout(30000)
                    .header("Cookie", SessionData.cookies)
                    .get()
            } catch (e: Exception) {
                null
            }
        }

        if (doc == null) {
            progressDialog.dismiss()
            scope.hostListener?.onShowAd()
            Snackbar.make(rootView, scope.getString(R.string.username_not_found), Snackbar.LENGTH_LONG).show()
            return
        }

        // Read once, before the query URL that embeds it is built.
        val queryHash = SessionData.queryHash

        val jsonSharedDataJsonObject = withContext(Dispatchers.IO) {
            try {
                // If no script contains the marker, selectFirst gives null and the !! throws,
                // which the catch turns into null. Otherwise the assignment prefix and the
                // semicolons are stripped to leave the object literal.
                val jsonElem = doc.selectFirst("script:containsData(window._sharedData = {)")!!.data()
                    .replace("window._sharedData =", "").replace(";", "").trim()

                // Text that is empty after stripping is treated as a failure rather than handed to
                // Gson.
                if (jsonElem.isNotEmpty()) {
                    Gson().fromJson(jsonElem, JsonObject::class.java)
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }

        if (jsonSharedDataJsonObject == null) {
            progressDialog.dismiss()
            scope.hostListener?.onShowAd()
            Snackbar.make(rootView, scope.getString(R.string.get_media_failed, "[gJSDJO]"), Snackbar.LENGTH_LONG).show()
            return
        }

        val userId = withContext(Dispatchers.IO) {
            try {
                // Walks entry_data.ProfilePage[0].graphql.user.id. A missing key or an empty
                // ProfilePage array throws, and the catch maps that to null.
                jsonSharedDataJsonObject.getAsJsonObject("entry_data")
                    .getAsJsonArray("ProfilePage")[0]
                    .asJsonObject.getAsJsonObject("graphql")
                    .getAsJsonObject("user")["id"].asString
            } catch (e: Exception) {
                null
            }
        }

        if (userId == null) {
            progressDialog.dismiss()
            scope.hostListener?.onShowAd()
            Snackbar.make(rootView, scope.getString(R.string.get_media_failed, "[gUIIP]"), Snackbar.LENGTH_LONG).show()
            return
        }

        val urlStory = withContext(Dispatchers.IO) {
            try {
                // Only reel_ids carries a value. For user id "123" the string starts
                // {"reel_ids":["123"], and the other id lists stay empty.
                val variables = "{\"reel_ids\":[\"" + userId +
                        "\"],\"tag_names\":[],\"location_ids\":[],\"highlight_reel_ids\":[],\"precomposed_overlay\":false,\"show_story_viewer_list\":true,\"story_viewer_fetch_count\":50,\"story_viewer_cursor\":\"\",\"stories_video_dash_manifest\":false}"
                SessionData.site() + "/" +
                        "graphql/query/?query_hash=" + queryHash + "&variables=" + variables
            } catch (e: Exception) {
                null
            }
        }
        if (urlStory == null) {
            progressDialog.dismiss()
            scope.hostListener?.onShowAd()
            Snackbar.make(rootView, scope.getString(R.string.get_media_failed, "[genUS]"), Snackbar.LENGTH_LONG).show()
            return
        }

        // ignoreContentType lets Jsoup accept a JSON response, and the body text is then parsed as
        // JSON.
        val storyJsonObject = withContext(Dispatchers.IO) {
            try {
                Gson().fromJson(
                    Jsoup.connect(urlStory)
                        .ignoreContentType(true)
                        .userAgent(SessionData.userAgent)
                        .timeout(30000)
                        .header("Cookie", SessionData.cookies)
                        .get()
                        .body()
                        .text(), JsonObject::class.java
                )
            } catch (e: Exception) {
                null
            }
        }

        if (storyJsonObject == null) {
            progressDialog.dismiss()
            scope.hostListener?.onShowAd()
            Snackbar.make(rootView, scope.getString(R.string.get_media_failed, "[jGJO-S]"), Snackbar.LENGTH_LONG).show()
            return
        }

        // Only an "ok" status fills the list. Any other or missing status leaves the shown stories
        // unchanged.
        when (storyJsonObject["status"]?.asString) {
            "ok" -> {

                val arrStory = withContext(Dispatchers.IO) {

                    val resultObjList = mutableListOf<JsonObject>()
                    try {
                        // Only the first reels_media entry is read. If the path is missing, the
                        // outer catch leaves the list empty, and the "ok" branch still clears the
                        // shown stories.
                        val items = storyJsonObject["data"].asJsonObject.getAsJsonArray("reels_media")[0].asJsonObject.getAsJsonArray("items")

                        for (i in 0 until items.size()) {
                            // An item that lacks a field is skipped, and the items after it are kept.
                            try {

                                val treeItemsNode = items[i].asJsonObject
                                // Each kept node has the keys id, display_url, is_video and
                                // video_url.
                                val node = JsonObject()

                                node.addProperty("id", treeItemsNode.get("id").asString)
                                node.addProperty("display_url", treeItemsNode.get("display_url").asString)
                                node.addProperty("is_video", treeItemsNode.get("is_video").asBoolean)

                                // Videos use the last entry of video_resources, images reuse the display url
                                if (treeItemsNode["is_video"].asBoolean) {
                                    // If video_resources is empty, size - 1 is -1 and the lookup
                                    // throws, which skips this item.
                                    val size = treeItemsNode.getAsJsonArray("video_resources").size()
                                    node.addProperty("video_url", treeItemsNode.getAsJsonArray("video_resources")[size - 1].asJsonObject.get("src").asString)
                                } else {
                                    // Images get their display url as video_url, so every kept
                                    // node has that key.
                                    node.addProperty("video_url", treeItemsNode.get("display_url").asString)
                                }
                                resultObjList.add(node)
                            } catch (e: Exception) {}
                        }

                    } catch (e: Exception) {}
                    return@withContext resultObjList
                }

                // The ad entry goes at index 1, right after the first story. Three stories become
                // story, ad, story, story, and a single story gets the ad appended at the end. The
                // entry uses the keys postType, displayUrl and videoUrl rather than the story
                // nodes' keys.
                if (scope.resultNativeAds.size > 0 && arrStory.isNotEmpty()) {
                    val nativeAdObj = JsonObject()
                    nativeAdObj.addProperty("postType", MediaType.NATIVE_AD.typeName)
                    nativeAdObj.addProperty("displayUrl", "")
                    nativeAdObj.addProperty("videoUrl", "")
                    arrStory.add(1, nativeAdObj)
                }

                // The list contents are replaced in place before a full adapter refresh, and
                // visibility is recomputed from the new contents.
                scope.storyData.clear()
                scope.storyData.addAll(arrStory)
                scope.storiesAdapter.notifyDataSetChanged()
                scope.updateStoriesVisibility()
                progressDialog.dismiss()
                // Success shows no snackbar and only dismisses the dialog and calls onShowAd.
                scope.hostListener?.onShowAd()
            }
            else -> {
                // Covers a non-"ok" status and a missing status alike.
                progressDialog.dismiss()
                scope.hostListener?.onShowAd()
                Snackbar.make(rootView, scope.getString(R.string.get_media_failed, "[statSJO]"), Snackbar.LENGTH_LONG).show()
            }
        }
    }

}

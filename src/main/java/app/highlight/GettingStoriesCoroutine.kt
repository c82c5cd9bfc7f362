package app.highlight

import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import dralara.instastorysave.ig.MainActivity
import dralara.instastorysave.ig.R

/**
 * Scrapes the signed-in feed page, reads the cached or extracted query hash, then loads the
 * stories JSON and fills the result list. Every failure path dismisses the loading dialog and
 * shows a Snackbar before returning, so the dialog never stays open.
 */
class GettingStoriesCoroutine(val activity: MainActivity) {
    suspend fun run() {
        var dialog = DialogHelper.showLoadingDialog(activity)

        // 1. GET the site's home page
        val htmlAStories = withContext(Dispatchers.Default) {
            try {
                var r = Jsoup.connect(SessionData.site())
                r.userAgent(SessionData.userAgent)
                // A request that takes over 30 seconds fails, so a stalled connection ends with the
                // failure message instead of keeping the loading dialog up.
                r.timeout(30000)
                r.header("Cookie", SessionData.cookies)
                r.get()
            } catch (e: Exception) {
                null
            }
        }

        // htmlAStories is null -> failed to get Instagram
        if (htmlAStories == null) {
            dialog.dismiss()
            Snackbar.make(
                activity.findViewById<Toolbar>(R.id.toolbar),
                activity.getString(R.string.getting_stories_failed),
                Snackbar.LENGTH_LONG
            ).show()
            return
        }

        // htmlAStories with selector ["html[class*='not-logged-in']"]
        // -> Need login
        val notYetLogin = withContext(Dispatchers.Default) {
            var isNeedLogin = false
            // A match anywhere in the document marks the session as signed out; the page still
            // loaded, so this is told apart from a network failure.
            htmlAStories.selectFirst("html[class*='not-logged-in']")?.let {
                isNeedLogin = true
            }
            return@withContext isNeedLogin
        }

        if (notYetLogin) {
            dialog.dismiss()
            Snackbar.make(
                activity.findViewById<Toolbar>(R.id.toolbar),
                activity.getString(R.string.need_login_ig),
                Snackbar.LENGTH_LONG
            ).show()

            return
        }

        // 2. Get "Consumer.js" link
        if (SessionData.queryHash.isEmpty()) {
            val consumerLink = withContext(Dispatchers.Default) {
                try {
                    // If no link matches, selectFirst returns null and the call on it throws,
                    // which the catch turns into null.
                    htmlAStories.selectFirst("link[href*='Consumer.js']").attr("abs:href")
                } catch (e: Exception) {
                    null
                }
            }

            // "Consumer.js" not found
            if (consumerLink == null) {
                dialog.dismiss()
                Snackbar.make(
                    activity.findViewById<Toolbar>(R.id.toolbar),
                    activity.getString(R.string.get_media_failed, "[gLCJ]"),
                    Snackbar.LENGTH_LONG
                ).show()

                return
            }

            // 3. GET "Consumer.js" and extract the query hash from it
            val queryHash = withContext(Dispatchers.Default) {
                var result: String? = null
                var consumerScript: CharSequence = ""
                try {
                    var r = Jsoup.connect(consumerLink)
                    // The script is not HTML, so content-type checking is turned off; its text is
                    // then read through the parsed body.
                    r.ignoreContentType(true)
                    r.userAgent(SessionData.userAgent)
                    r.timeout(30000)
                    r.header("Cookie", SessionData.cookies)
                    consumerScript = r.get().body().text()
                } catch (e: Exception) {
                }

                if (consumerScript.isNotEmpty()) {
                    // The second capture group, the lowercase alphanumeric string between the
                    // quotes, is taken as the hash. If the script's shape changes so nothing
                    // matches, the result stays null and the run ends with "[gGHSH]".
                    var m = Regex("(const|var) .=50,.=\"([a-z0-9]+)\",.+,.=15,.=15;").find(consumerScript)
                    if (m != null) {
                        try {
                            result = m.groups[2]!!.value
                        } catch (e: Exception) {
                        }
                    }
                }

                return@withContext result
            }

            // called with exit failed, because "queryHash" not found
            if (queryHash == null) {
                dialog.dismiss()
                Snackbar.make(
                    activity.findViewById<Toolbar>(R.id.toolbar),
                    activity.getString(R.string.get_media_failed, "[gGHSH]"),
                    Snackbar.LENGTH_LONG
                ).show()

                return
            }
            // Stored only after a non-null hash was found, so a failed run leaves the cache empty
            // and the next run tries again.
            SessionData.queryHash = queryHash
        }

        // 4. Get link what contain json stories
        val linkStories = withContext(Dispatchers.Default) {
            try {
                // The stories URL is read from the same already fetched page; no second request to
                // the homepage is made.
                htmlAStories.selectFirst("link[href*='only_stories']").attr("abs:href")
            } catch (e: Exception) {
                null
            }
        }

        // linkStories not found
        if (linkStories == null) {
            dialog.dismiss()
            Snackbar.make(
                activity.findViewById<Toolbar>(R.id.toolbar),
                activity.getString(R.string.get_media_failed, "[gLGQS]"),
                Snackbar.LENGTH_LONG
            ).show()

            return
        }

        // 5. Get json stories from [linkStories]
        val jsonStories = withContext(Dispatchers.Default) {
            var result: JsonObject? = null

            try {
                var r = Jsoup.connect(linkStories)
                r.ignoreContentType(true)
                r.userAgent(SessionData.userAgent)
                r.timeout(30000)
                r.header("Cookie", SessionData.cookies)
                result = Gson().fromJson(r.get().body().text(), JsonObject::class.java)
            } catch (e: Exception) {
                result = null
            }

            return@withContext result
        }

        // jsonStories is null -> failed to GET or parse
        if (jsonStories == null) {
            dialog.dismiss()
            Snackbar.make(
                activity.findViewById<Toolbar>(R.id.toolbar),
                activity.getString(R.string.get_media_failed, "[jGJO-S]"),
                Snackbar.LENGTH_LONG
            ).show()

            return
        }

        // 6. Get the reels tray edges from "jsonStories"
        val nodes: JsonArray? = withContext(Dispatchers.Default) {
            // A reply without this path, such as an error object, gives null.
            try {
                jsonStories.getAsJsonObject("data").getAsJsonObject("user").getAsJsonObject("feed_reels_tray")
                    .getAsJsonObject("edge_reels_tray_to_reel").getAsJsonArray("edges")
            } catch (e: Exception) {
                null
            }
        }

        // nodes is null -> the reply has no reels tray
        if (nodes == null) {
            dialog.dismiss()
            Snackbar.make(
                activity.findViewById<Toolbar>(R.id.toolbar),
                activity.getString(R.string.get_media_failed, "[gRTE]"),
                Snackbar.LENGTH_LONG
            ).show()

            return
        }

        // nodes size is 0 -> no stories to display
        if (nodes.size() == 0) {
            dialog.dismiss()
            Snackbar.make(
                activity.findViewById<Toolbar>(R.id.toolbar),
                activity.getString(R.string.no_stories),
                Snackbar.LENGTH_LONG
            ).show()

            return
        }

        val ownersData = withContext(Dispatchers.Default) {
            var result: ArrayList<JsonObject> = ArrayList()

            // 7. Iterate nodes to collect all the owner accounts from requested stories collections
            for (i in 0 until nodes.size()) {
                var owner = nodes.get(i).asJsonObject.getAsJsonObject("node").getAsJsonObject("owner")
                result.add(owner)
            }

            return@withContext result
        }

        // Add a native ad item at the second position
        if (activity.nativeAds.size > 0) {
            var item = JsonObject()
            item.addProperty("postType", MediaType.NATIVE_AD.typeName)
            item.addProperty("displayUrl", "")
            item.addProperty("videoUrl", "")

            ownersData.add(1, item)
        }

        // clear all items
        activity.results.clear()
        // add items
        activity.results.addAll(ownersData)
        // tell to recyclerview, data has changed so it can updated
        activity.viewAdapter.notifyDataSetChanged()
        activity.updateResultVisibility()
        dialog.dismiss()
    }
}

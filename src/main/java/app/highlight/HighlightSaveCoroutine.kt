/*
 * Loads a user's story highlight list for a dialog in a fixed sequence of steps. It fetches the
 * profile page, pulls the embedded shared-data JSON, reads the user id from it, then calls a
 * GraphQL query for highlight reels and copies each reel node into the owner's list. Network and
 * parsing run on the IO dispatcher, while the loading dialog and the owner's adapter are touched
 * from the calling context. Any failed step dismisses the dialog, shows a Snackbar and returns
 * early, so the owner's data changes only when every step succeeds.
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

class HighlightSaveCoroutine(private val owner: StoryHighlightsDialog, private val view: View, private val rawUsername: String) {
    suspend fun run() {
    val dialog = DialogHelper.showLoadingDialog(view.context)
    // Trims before removing every "@", so " @name " becomes "name".
    val cleanUsername = rawUsername.trim().replace("@", "", true)
    // Local helper shared by every early exit, so the loading dialog is dismissed before each
    // message appears.
    fun showError(text: String) {
      dialog.dismiss()
      Snackbar.make(view, text, Snackbar.LENGTH_LONG).show()
    }
    if (cleanUsername.isEmpty()) { showError(owner.getString(R.string.username_empty)); return }

    val profileDoc = withContext(Dispatchers.IO) {
      // A request that takes over 30 seconds fails. Any network or HTTP error, a timeout included,
      // becomes null and ends the load as "not found".
      try { Jsoup.connect("${SessionData.site()}/$cleanUsername").userAgent(SessionData.userAgent).timeout(30000).header("Cookie", SessionData.cookies).get() } catch (e: Exception) { null }
    }
      ?: run { showError(owner.getString(R.string.username_not_found)); return }

    val queryHash = "aec5501414615eca36a9acf075655b1e"
    // The profile page embeds its data as a "window._sharedData = {...};" script.
    val sharedData = withContext(Dispatchers.IO) {
      try {
        // Joins the html of all matching scripts, then strips the assignment prefix and
        // semicolons. An empty result means no such script was found, and it returns null just as
        // a parse error does.
        val script = profileDoc.select("script:containsData(window._sharedData = {)").html().replace("window._sharedData =", "").replace(";", "").trim()
        if (script.isEmpty()) return@withContext null
        Gson().fromJson(script, JsonObject::class.java)
      } catch (e: Exception) { null }
    }
      ?: run { showError(owner.getString(R.string.get_media_failed, "[gJSDJO]")); return }

    val userId = withContext(Dispatchers.IO) {
      try {
        // Walks entry_data.ProfilePage[0].graphql.user.id; a missing level at any point throws and
        // becomes null.
        sharedData.getAsJsonObject("entry_data").getAsJsonArray("ProfilePage").get(0).asJsonObject.getAsJsonObject("graphql").getAsJsonObject("user").get("id").asString
      } catch (e: Exception) { null }
    }
      ?: run { showError(owner.getString(R.string.get_media_failed, "[gUIIP]")); return }

    val urlListTitleHighlight = withContext(Dispatchers.IO) {
      val variables = JsonObject().apply {
        // Only highlight reels are requested; the other include flags are switched off. The
        // object's string form is its JSON text, which is placed into the URL as is.
        addProperty("user_id", userId); addProperty("include_chaining", false); addProperty("include_reel", false)
        addProperty("include_suggested_users", false); addProperty("include_logged_out_extras", false); addProperty("include_highlight_reels", true)
      }
      "${SessionData.site()}/graphql/query/?query_hash=$queryHash&variables=$variables"
    }

    val listTitleHighlightJsonObject = withContext(Dispatchers.IO) {
      try {
        // ignoreContentType is needed because the reply is JSON, which Jsoup would otherwise
        // refuse as a non-HTML type.
        val res = Jsoup.connect(urlListTitleHighlight).ignoreContentType(true).userAgent(SessionData.userAgent).timeout(30000).header("Cookie", SessionData.cookies).get()
        Gson().fromJson(res.body().text(), JsonObject::class.java)
      } catch (e: Exception) { null }
    }
      ?: run { showError(owner.getString(R.string.get_media_failed, "[jGJO-LTH]")); return }

    // A reply that parses but lacks status "ok", or has no status at all, is rejected before its
    // data is read.
    if (listTitleHighlightJsonObject.get("status")?.asString != "ok") { showError(owner.getString(R.string.get_media_failed, "[statLTHJO]")); return }

    val list = withContext(Dispatchers.IO) {
      val list = ArrayList<JsonObject>()
      try {
        val edges = listTitleHighlightJsonObject.getAsJsonObject("data").getAsJsonObject("user").getAsJsonObject("edge_highlight_reels").getAsJsonArray("edges")
        // Keeps only each edge's "node" object, in the reply's order. An empty edges array yields
        // an empty list, which still replaces the owner's data.
        for (i in 0 until edges.size()) list.add(edges[i].asJsonObject.getAsJsonObject("node"))
        list
      } catch (_: Exception) { null }
    }
      ?: run { showError(owner.getString(R.string.get_media_failed, "[gELTH]")); return }
    // Clearing and then adding all items replaces the contents of the owner's list itself. The
    // adapter is then told to redraw everything before updateHighlightsVisibility runs on the new
    // contents.
    owner.highlightData.clear(); owner.highlightData.addAll(list)
    owner.highlightsAdapter.notifyDataSetChanged(); owner.updateHighlightsVisibility()
    dialog.dismiss()
  }
}

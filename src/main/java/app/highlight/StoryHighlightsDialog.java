/*
 * Shows one account's avatar, "@" name, a horizontal row of highlight covers and a vertical list
 * of stories, all built from a story JSON object. The JSON comes from the constructor or, when the
 * system re-creates the dialog, from the "storyJson" argument. onAttach must run first: it creates
 * the job and insists the host is a HostListener. onCreateView then binds the views, wires one
 * adapter over highlightData and one over storyData, sets each empty-state text, and launches two
 * coroutines under the job on the main dispatcher; onDestroy cancels the job, which cancels both.
 */
package app.highlight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import dralara.instastorysave.ig.R;

public final class StoryHighlightsDialog extends DialogFragment implements CoroutineScope {
    public static final Companion factory = new Companion(null);
    /**
     * Parent of every coroutine launched here; set in onAttach and cancelled in onDestroy.
     */
    public Job job;
    public ImageView avatarView;
    public TextView usernameView;
    public TextView noHighlightsView;
    public HorizontalScrollView highlightsScroll;
    public RecyclerView highlightsRecycler;
    public RecyclerView.LayoutManager highlightsLayoutManager;
    public RecyclerView.Adapter<?> highlightsAdapter;
    public JsonObject storyJson;
    /**
     * Handed to both adapters and never rebuilt; a re-created dialog gets the empty list from the
     * no-argument constructor.
     */
    public final ArrayList<UnifiedNativeAd> resultNativeAds;
    /**
     * The same list object is passed to TitleHighlightAdapter, which keeps the reference, so its
     * item count follows this list's size.
     */
    public ArrayList<JsonObject> highlightData;
    /**
     * Backs the stories list; its size decides which of the list and the no-stories text is
     * visible.
     */
    public ArrayList<JsonObject> storyData;
    public TextView noStoriesView;
    public ScrollView storiesScroll;
    public RecyclerView storiesRecycler;
    public RecyclerView.LayoutManager viewManagerStories;
    public RecyclerView.Adapter<?> storiesAdapter;
    public HostListener hostListener;
    public HashMap viewCache;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
        }

        /**
         * Only the JSON text goes into the arguments; the native ads list does not survive
         * re-creation.
         */
        public final StoryHighlightsDialog create(JsonObject storyJson, ArrayList<UnifiedNativeAd> resultNativeAds) {
            StoryHighlightsDialog dialog = new StoryHighlightsDialog(storyJson, resultNativeAds);
            // Kept in the arguments, so a dialog that the system re-creates gets its account back.
            Bundle args = new Bundle();
            args.putString("storyJson", storyJson.toString());
            dialog.setArguments(args);
            return dialog;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_storyhighlight, container, false);
        Button btnClose = (Button) view.findViewById(R.id.btnClose);
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    FragmentActivity activity = StoryHighlightsDialog.this.getActivity();
                    if (activity == null) {
                        // A tap after the fragment has left its activity fails here instead of
                        // reaching the helper.
                        throw new NullPointerException();
                    }
                    // The tag is the class's simple name, so renaming the class changes which
                    // dialog is removed.
                    String simpleName = StoryHighlightsDialog.this.getClass().getSimpleName();
                    DialogHelper.INSTANCE.removeDialog(activity, simpleName, null);
                }
            });
        }

        this.avatarView = (ImageView) view.findViewById(R.id.imageViewAvatar);
        this.usernameView = (TextView) view.findViewById(R.id.tvUsername);
        this.noHighlightsView = (TextView) view.findViewById(R.id.tvNoHighlights);
        this.highlightsScroll = (HorizontalScrollView) view.findViewById(R.id.svHighlights);
        this.highlightsRecycler = (RecyclerView) view.findViewById(R.id.rvHighlights);
        this.noStoriesView = (TextView) view.findViewById(R.id.tvNoStories);
        this.storiesScroll = (ScrollView) view.findViewById(R.id.svStories);
        this.storiesRecycler = (RecyclerView) view.findViewById(R.id.rvStories);

        // Null only when the no-argument constructor was used; without the argument the parse
        // gives null and the next line fails.
        if (this.storyJson == null) {
            this.storyJson = new Gson().fromJson(getArguments().getString("storyJson"), JsonObject.class);
        }
        // Both "profile_pic_url" and "username" must exist in the JSON, since a missing member
        // makes get return null and getAsString throw.
        Picasso.get().load(Uri.parse(this.storyJson.get("profile_pic_url").getAsString())).into(this.avatarView, null);
        String username = this.storyJson.get("username").getAsString();
        // For example, "alice" becomes "@alice"; this form goes to the highlight adapter and both
        // coroutines, while StoryAdapter gets the bare name.
        String usernameModified = "@" + username;
        this.usernameView.setText(usernameModified);

        Activity activity = this.getActivity();
        if (activity == null) {
            throw new NullPointerException();
        }
        Context baseContext = activity.getBaseContext();
        LinearLayoutManager manager = new LinearLayoutManager(baseContext);
        // horizontal list
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.highlightsLayoutManager = manager;
        FragmentActivity highlightsActivity = this.getActivity();
        if (highlightsActivity == null) {
            throw new NullPointerException();
        }
        this.highlightsAdapter = new TitleHighlightAdapter(this.highlightData, this.resultNativeAds, usernameModified, highlightsActivity);
        this.highlightsRecycler.setLayoutManager(this.highlightsLayoutManager);
        this.highlightsRecycler.setAdapter(this.highlightsAdapter);
        // highlightData is still the empty list made in the constructor, so this first shows the
        // no-highlights text.
        this.updateHighlightsVisibility();
        if (this.getActivity() == null) {
            throw new NullPointerException();
        }
        // Launched in this fragment's scope, so it runs on the main thread, receives the dialog,
        // the inflated view and the "@" name, and is cancelled with the job.
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> new HighlightSaveCoroutine(this, view, usernameModified).run(cont));

        Activity storiesActivity = this.getActivity();
        if (storiesActivity == null) {
            throw new NullPointerException();
        }
        Context storiesContext = storiesActivity.getBaseContext();
        // Default orientation, so stories stack vertically inside the ScrollView.
        this.viewManagerStories = new LinearLayoutManager(storiesContext);
        FragmentActivity adapterActivity = this.getActivity();
        if (adapterActivity == null) {
            throw new NullPointerException();
        }
        // hostListener is non-null here because onAttach throws otherwise.
        this.storiesAdapter = new StoryAdapter(this.storyData, this.resultNativeAds, username, adapterActivity, this.hostListener);
        this.storiesRecycler.setLayoutManager(this.viewManagerStories);
        this.storiesRecycler.setAdapter(this.storiesAdapter);
        // storyData starts empty too, so the no-stories text shows first.
        this.updateStoriesVisibility();
        if (this.getActivity() == null) {
            throw new NullPointerException();
        }
        // Second coroutine under the same job; both start right away and run on the main
        // dispatcher, so their steps never run in parallel.
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> new StorySaveCoroutine(this, view, usernameModified).runStorySaver(cont));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The job exists because onAttach always runs before onDestroy, and cancelling it stops
        // any coroutine still running after the view is gone.
        this.job.cancel((CancellationException) null);
    }

    /**
     * Recomputes the state on each call, so it has to be called again after highlightData changes
     * for the screen to match.
     */
    public final void updateHighlightsVisibility() {
        // Exactly one of the list and the empty text shows.
        if (this.highlightData.size() > 0) {
            this.highlightsScroll.setVisibility(View.VISIBLE);
            this.noHighlightsView.setVisibility(View.GONE);
        } else {
            this.highlightsScroll.setVisibility(View.GONE);
            this.noHighlightsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rule for stories: a non-empty storyData shows the list and hides the text; empty does
     * the reverse.
     */
    public final void updateStoriesVisibility() {
        if (this.storyData.size() > 0) {
            this.storiesScroll.setVisibility(View.VISIBLE);
            this.noStoriesView.setVisibility(View.GONE);
        } else {
            this.storiesScroll.setVisibility(View.GONE);
            this.noStoriesView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fresh job with no parent on each attach, replacing any earlier one.
        this.job = JobKt.Job((Job) null);
        // Any host that does not implement HostListener fails here with
        // ClassCastException.
        this.hostListener = context instanceof HostListener ? (HostListener) context : null;
        if (this.hostListener == null) {
            throw new ClassCastException(context + " must implement HostListener");
        }
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        // Every launch in this scope becomes a child of the job and is dispatched on the main
        // thread.
        return this.job.plus(Dispatchers.getMain());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // no title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /** Used by the system when it re-creates the dialog; onCreateView reads storyJson from the arguments. */
    public StoryHighlightsDialog() {
        this(null, new ArrayList<>());
    }

    /**
     * Both data lists start empty; only the given JSON and the ads list come from the caller.
     */
    public StoryHighlightsDialog(JsonObject storyJson, ArrayList<UnifiedNativeAd> resultNativeAds) {
        super();
        this.storyJson = storyJson;
        this.resultNativeAds = resultNativeAds;
        this.highlightData = new ArrayList<>();
        this.storyData = new ArrayList<>();
    }

}

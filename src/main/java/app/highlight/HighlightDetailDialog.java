/*
 * Shows one highlight's details: its cover image, a "title by username" heading and a RecyclerView
 * over a highlights list that starts empty. The highlight JSON and username come from the
 * constructor or, after the system re-creates the dialog, from the arguments bundle written by
 * Factory.newInstance. onAttach creates the coroutine job and checks that the host is a
 * HostListener. onCreateView builds the views and a HighlightAdapter over the shared list, then
 * launches runDetailHighlightSaver with this dialog and its view. onDestroy cancels the job, which
 * cancels that coroutine too.
 */
package app.highlight;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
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
import com.squareup.picasso.RequestCreator;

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

public final class HighlightDetailDialog extends DialogFragment implements CoroutineScope {
    public ImageView avatarView;
    public RecyclerView.Adapter<?> adapter;
    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;
    /**
     * Passed unchanged to the adapter. After re-creation it is a new empty list, because the
     * bundle holds no ads.
     */
    public final ArrayList<UnifiedNativeAd> nativeAds;
    /**
     * Null after re-creation until onCreateView parses it back from the arguments. It must contain
     * id, title and cover_media_cropped_thumbnail.url.
     */
    public JsonObject detailJson;
    public String username;
    /**
     * The same list object the adapter shows, so items added here appear once the adapter is
     * notified. updateVisibility decides by its size.
     */
    public ArrayList<JsonObject> highlights;
    public TextView emptyView;
    public TextView titleView;
    public ScrollView scrollView;
    /**
     * The highlight's id, taken from detailJson in onCreateView.
     */
    public String contentId;
    public HostListener hostListener;
    public static final Factory factory = new Factory(null);
    public HashMap viewCache;
    /**
     * Created in onAttach. It is the parent of every coroutine launched in this scope, and
     * onDestroy cancels it.
     */
    public Job job;

    /** Used by the system when it re-creates the dialog; onCreateView reads the data from the arguments. */
    public HighlightDetailDialog() {
        this(null, new ArrayList<>(), null);
    }

    public HighlightDetailDialog(JsonObject detailJson, ArrayList<UnifiedNativeAd> nativeAds, String username) {
        super();
        this.detailJson = detailJson;
        this.nativeAds = nativeAds;
        this.username = username;
        this.highlights = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle){
        View view = inflater.inflate(R.layout.dialog_detailhighlight, group, false);
        Button closeButton = (Button)view.findViewById(R.id.btnClose);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    FragmentActivity activity = HighlightDetailDialog.this.getActivity();
                    if (activity == null) {
                        throw new NullPointerException();
                    }

                    String simpleName = HighlightDetailDialog.this.getClass().getSimpleName();
                    DialogHelper.INSTANCE.removeDialog(activity, simpleName, null);
                }
            });
        }

        if (detailJson == null) {
            // Reached only through the no-argument constructor. A dialog not made by
            // Factory.newInstance has no arguments, so it throws a NullPointerException here.
            detailJson = new Gson().fromJson(getArguments().getString("detailJson"), JsonObject.class);
            username = getArguments().getString("username");
        }
        // A missing id, title or cover url throws a NullPointerException, because JsonObject.get
        // returns null for an absent key.
        contentId = detailJson.get("id").getAsString();
        View found = view.findViewById(R.id.imageViewAvatar);
        avatarView = (ImageView) found;
        found = view.findViewById(R.id.tvTitleHighlight);
        titleView = (TextView) found;
        found = view.findViewById(R.id.tvNoDetailHighlights);
        emptyView = (TextView) found;
        found = view.findViewById(R.id.svDetailHighlights);
        scrollView = (ScrollView) found;
        found = view.findViewById(R.id.rvDetailHighlights);
        recyclerView = (RecyclerView) found;
        Picasso picasso = Picasso.get();
        // Picasso loads the cover in the background. With a null callback, a failed load is not
        // reported.
        RequestCreator request = picasso.load(Uri.parse(detailJson.getAsJsonObject("cover_media_cropped_thumbnail").get("url").getAsString()));
        request.into(avatarView, null);
        String titleHighlight = detailJson.get("title").getAsString();
        // For example, title "Trips" and username "ann" give "Trips by ann".
        String titleText = titleHighlight + " by " + username;
        titleView.setText(titleText);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new NullPointerException();
        }

        Context baseContext = activity.getBaseContext();
        // The list is laid out vertically, one item per row.
        this.layoutManager = new LinearLayoutManager(baseContext);
        ArrayList<JsonObject> currentHighlights = this.highlights;
        ArrayList<UnifiedNativeAd> currentAds = this.nativeAds;
        activity = getActivity();
        if (activity == null) {
            throw new NullPointerException();
        }

        // hostListener is already set here because onAttach always runs before onCreateView.
        this.adapter = new HighlightAdapter(currentHighlights, currentAds, titleHighlight, activity, hostListener);
        recyclerView.setLayoutManager(this.layoutManager);
        recyclerView.setAdapter(this.adapter);
        // The list is still empty here, so the empty text shows at first. updateVisibility has to
        // be called again after the list changes to show the list instead.
        this.updateVisibility();
        activity = getActivity();
        if (activity == null) {
            throw new NullPointerException();
        }

        // Started last, after the list, adapter and views are ready, since runDetailHighlightSaver
        // receives this dialog and its view.
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> DetailHighlightSaverKt.runDetailHighlightSaver(this, view, cont));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // job is set in onAttach, which runs before onDestroy, so it is not null here.
        this.job.cancel((CancellationException) null);
    }

    public final void updateVisibility() {
        // With three highlights the scroll view shows and the empty text is hidden; with zero it
        // is the reverse. Calling this before onCreateView throws, because the views are still
        // null.
        if (this.highlights.size() > 0) {
            this.scrollView.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
        } else {
            this.scrollView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created here so it exists before onCreateView, where launch reads getCoroutineContext.
        job = JobKt.Job((Job) null);
        if(context instanceof HostListener){
            hostListener = (HostListener) context;
        }
        else{
            hostListener = null;
        }
        if(hostListener==null){
            throw new ClassCastException(context + " must implement HostListener");
        }
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        Job currentJob = this.job;
        // Every coroutine launched in this scope runs on the main thread and is cancelled together
        // with job.
        return currentJob.plus(Dispatchers.getMain());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public static final class Factory {
        public final HighlightDetailDialog newInstance(JsonObject detailJson, ArrayList<UnifiedNativeAd> nativeAds, String username) {
            HighlightDetailDialog dialog = new HighlightDetailDialog(detailJson, nativeAds, username);
            // Kept in the arguments, so a dialog that the system re-creates gets its highlight back.
            Bundle args = new Bundle();
            // toString gives the JSON text that onCreateView parses back with Gson. A null
            // detailJson throws a NullPointerException here.
            args.putString("detailJson", detailJson.toString());
            args.putString("username", username);
            dialog.setArguments(args);
            return dialog;
        }

        public Factory(DefaultConstructorMarker marker) {
        }
    }


}

package app.highlight;

/**
 * The host activity of StoryHighlightsDialog must implement this, or onAttach throws.
 */
public interface HostListener {
    void onActionCounted();

    void onShowAd();

    void onFetchStories();
}

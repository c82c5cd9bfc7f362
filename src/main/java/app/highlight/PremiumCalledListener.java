package app.highlight;

/**
 * The host activity of StoryHighlightsDialog must implement this, or onAttach throws.
 */
public interface PremiumCalledListener {
    void onPremiumPurchased();

    void onPremiumRequested();

    void onPremiumDismissed();
}

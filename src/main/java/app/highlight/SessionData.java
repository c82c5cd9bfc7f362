package app.highlight;

/**
 * The signed-in session that every fetch sends. BrowserFragment writes the agent and the cookies
 * after sign-in; GettingStoriesCoroutine caches the query hash that the story and highlight-item
 * queries use.
 */
public final class SessionData {
    public static String userAgent = "";
    public static String cookies = "";
    public static String queryHash = "";

    /** The site's address, every URL is built from it: the setting site.url, else the real one. */
    public static String site() {
        return System.getProperty("site.url", "https://www.instagram.com");
    }
}

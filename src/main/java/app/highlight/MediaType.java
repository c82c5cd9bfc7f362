/*
 * Links each media kind to the type name string it stands for.
 */
package app.highlight;

public enum MediaType {
    IMAGE("GraphImage"),
    VIDEO("GraphVideo"),
    CAROUSEL("GraphSidecar"),
    NATIVE_AD("NATIVE_AD");

    public final String typeName;

    private MediaType(String typeName) {
        this.typeName = typeName;
    }
}

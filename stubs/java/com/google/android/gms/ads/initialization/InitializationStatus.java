/* Stand-in for the ads SDK (not served by any registry here): only the members this app calls. */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}

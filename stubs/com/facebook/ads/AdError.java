// Stand-in for the Meta Audience Network SDK, which is not served here: with no ad server,
// every load ends in this error.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public class AdError {

    /** Posts onError to whichever listener is set by the time the main thread runs it. */
    static void failLater(Ad ad, Supplier<? extends AdListener> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener.get() != null) {
                listener.get().onError(ad, new AdError());
            }
        });
    }
}

/*
 * Stand-in for GeckoView's GeckoRuntime, the engine process that sessions open on. Nothing runs in
 * it: it only keeps the context and settings it was created with.
 */
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    private final Context context;
    private final GeckoRuntimeSettings settings;

    private GeckoRuntime(Context context, GeckoRuntimeSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(context, settings);
    }
}

/*
 * Stand-in for GeckoView's GeckoView: a View that holds its session and renders nothing.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.view.View;

public class GeckoView extends View {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
    }

    public void setSession(GeckoSession session) {
        this.session = session;
    }

    public GeckoSession releaseSession() {
        GeckoSession released = session;
        session = null;
        return released;
    }

    public GeckoSession getSession() {
        return session;
    }
}

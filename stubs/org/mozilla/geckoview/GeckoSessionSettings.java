/*
 * Stand-in for GeckoView's GeckoSessionSettings: the builder keeps what it is given.
 */
package org.mozilla.geckoview;

/**
 * A chained builder writes each option straight into one settings object.
 */
public final class GeckoSessionSettings {
    public static final int VIEWPORT_MODE_MOBILE = 0;
    public static final int USER_AGENT_MODE_MOBILE = 0;

    private boolean usePrivateMode;
    /**
     * Left unset, this stays false, whereas GeckoView allows JavaScript by default.
     */
    private boolean allowJavascript;
    private boolean suspendMediaWhenInactive;
    private int viewportMode;
    private int userAgentMode;

    private GeckoSessionSettings() {}

    public static final class Builder {
        private final GeckoSessionSettings settings = new GeckoSessionSettings();

        public Builder usePrivateMode(boolean value) {
            settings.usePrivateMode = value;
            return this;
        }

        public Builder allowJavascript(boolean value) {
            settings.allowJavascript = value;
            return this;
        }

        public Builder suspendMediaWhenInactive(boolean value) {
            settings.suspendMediaWhenInactive = value;
            return this;
        }

        public Builder viewportMode(int mode) {
            settings.viewportMode = mode;
            return this;
        }

        public Builder userAgentMode(int mode) {
            settings.userAgentMode = mode;
            return this;
        }

        public GeckoSessionSettings build() {
            return settings;
        }
    }
}

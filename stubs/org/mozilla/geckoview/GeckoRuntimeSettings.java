/*
 * Stand-in for GeckoView's GeckoRuntimeSettings: the builder keeps what it is given.
 */
package org.mozilla.geckoview;

/**
 * The setters only store values: nothing reads them back and there are no getters, unlike
 * GeckoView's settings, which the runtime applies.
 */
public final class GeckoRuntimeSettings {
    public static final int HTTPS_ONLY = 2;

    private String configFilePath;
    private boolean javaScriptEnabled;
    private boolean webFontsEnabled;
    private boolean remoteDebuggingEnabled;
    private boolean consoleOutput;
    private boolean debugLogging;
    private boolean aboutConfigEnabled;
    private int allowInsecureConnections;

    private GeckoRuntimeSettings() {}

    public static final class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        public Builder configFilePath(String path) {
            settings.configFilePath = path;
            return this;
        }

        public Builder javaScriptEnabled(boolean value) {
            settings.javaScriptEnabled = value;
            return this;
        }

        public Builder webFontsEnabled(boolean value) {
            settings.webFontsEnabled = value;
            return this;
        }

        public Builder remoteDebuggingEnabled(boolean value) {
            settings.remoteDebuggingEnabled = value;
            return this;
        }

        public Builder consoleOutput(boolean value) {
            settings.consoleOutput = value;
            return this;
        }

        public Builder debugLogging(boolean value) {
            settings.debugLogging = value;
            return this;
        }

        public Builder aboutConfigEnabled(boolean value) {
            settings.aboutConfigEnabled = value;
            return this;
        }

        public Builder allowInsecureConnections(int level) {
            settings.allowInsecureConnections = level;
            return this;
        }

        public GeckoRuntimeSettings build() {
            return settings;
        }
    }
}

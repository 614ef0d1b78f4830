/*
 * Stand-in for GeckoView's GeckoSession, one browser tab. Nothing is fetched or rendered: loadUri
 * reports a load to the delegates as an engine does, on the main thread after the call returns,
 * and keeps the pages loaded for goBack. The delegates set on it have getters, so a test or a run
 * plays the rest of the engine's part by calling them.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GeckoSession {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Pages shown, oldest first; the last one is the current page. */
    private final List<String> history = new ArrayList<>();
    private final GeckoSessionSettings settings;
    private GeckoRuntime runtime;
    private boolean open;
    private boolean active = true;
    private boolean focused;
    /** Bumped by every load, stop and close, so a load that is superseded ends as stopped. */
    private int loads;
    private NavigationDelegate navigationDelegate;
    private ProgressDelegate progressDelegate;
    private ContentDelegate contentDelegate;
    private PermissionDelegate permissionDelegate;
    private PromptDelegate promptDelegate;

    public GeckoSession(GeckoSessionSettings settings) {
        this.settings = settings;
    }

    public void open(GeckoRuntime runtime) {
        if (open) throw new IllegalStateException("Session is already open");
        this.runtime = runtime;
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    public GeckoRuntime getRuntime() {
        return runtime;
    }

    /** The page the session shows now, or null before the first one. */
    public String getCurrentUri() {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    public void close() {
        open = false;
        loads++;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocused() {
        return focused;
    }

    /**
     * Asks onLoadRequest for a top-level load in this window without a user gesture; only ALLOW,
     * or no answer at all, shows the page.
     */
    public void loadUri(String uri) {
        int load = ++loads;
        handler.post(() -> {
            if (!open || load != loads) return;
            GeckoResult<AllowOrDeny> decision = navigationDelegate == null ? null
                    : navigationDelegate.onLoadRequest(this, new NavigationDelegate.LoadRequest(
                            uri, NavigationDelegate.TARGET_WINDOW_CURRENT, false));
            if (decision == null) {
                show(uri, load, true);
            } else {
                decision.accept(answer -> {
                    if (answer == AllowOrDeny.ALLOW) show(uri, load, true);
                });
            }
        });
    }

    /** Ends the load in progress; it stops as unsuccessful. */
    public void stop() {
        loads++;
    }

    public void goBack() {
        if (history.size() < 2) return;
        history.remove(history.size() - 1);
        int load = ++loads;
        String previous = history.get(history.size() - 1);
        handler.post(() -> show(previous, load, false));
    }

    public void exitFullScreen() {
        handler.post(() -> {
            if (open && contentDelegate != null) contentDelegate.onFullScreen(this, false);
        });
    }

    private void show(String uri, int load, boolean record) {
        if (!open || load != loads) return;
        if (progressDelegate != null) progressDelegate.onPageStart(this, uri);
        if (record && (history.isEmpty() || !uri.equals(history.get(history.size() - 1)))) {
            history.add(uri);
        }
        if (navigationDelegate != null) {
            navigationDelegate.onLocationChange(this, uri, new ArrayList<>(), false);
            navigationDelegate.onCanGoBack(this, history.size() > 1);
        }
        if (progressDelegate == null) return;
        if (load != loads) {
            progressDelegate.onPageStop(this, false);
            return;
        }
        // Progress jumps straight to 100 once, whereas GeckoView reports progress as the page
        // loads. Since nothing is fetched, every load that reaches this point succeeds.
        progressDelegate.onProgressChange(this, 100);
        progressDelegate.onPageStop(this, true);
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public NavigationDelegate getNavigationDelegate() {
        return navigationDelegate;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public ProgressDelegate getProgressDelegate() {
        return progressDelegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public ContentDelegate getContentDelegate() {
        return contentDelegate;
    }

    public void setPermissionDelegate(PermissionDelegate delegate) {
        permissionDelegate = delegate;
    }

    public PermissionDelegate getPermissionDelegate() {
        return permissionDelegate;
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    public PromptDelegate getPromptDelegate() {
        return promptDelegate;
    }

    public interface NavigationDelegate {
        int TARGET_WINDOW_CURRENT = 1;
        int TARGET_WINDOW_NEW = 2;

        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session,
                LoadRequest request) {
            return null;
        }

        default GeckoResult<AllowOrDeny> onSubframeLoadRequest(GeckoSession session,
                LoadRequest request) {
            return null;
        }

        default void onLocationChange(GeckoSession session, String url,
                List<PermissionDelegate.ContentPermission> permissions,
                Boolean hasUserGesture) {
        }

        default void onCanGoBack(GeckoSession session, boolean canGoBack) {
        }

        default GeckoResult<String> onLoadError(GeckoSession session, String uri,
                WebRequestError error) {
            return null;
        }

        final class LoadRequest {
            public final String uri;
            public final int target;
            public final boolean hasUserGesture;

            public LoadRequest(String uri, int target, boolean hasUserGesture) {
                this.uri = uri;
                this.target = target;
                this.hasUserGesture = hasUserGesture;
            }
        }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {
        }

        default void onPageStop(GeckoSession session, boolean success) {
        }

        default void onProgressChange(GeckoSession session, int progress) {
        }
    }

    public interface ContentDelegate {
        default void onExternalResponse(GeckoSession session, WebResponse response) {
        }

        default void onFullScreen(GeckoSession session, boolean fullScreen) {
        }

        default void onCrash(GeckoSession session) {
        }

        default void onKill(GeckoSession session) {
        }
    }

    public interface PermissionDelegate {
        /**
         * This default leaves the request unanswered, while GeckoView's default rejects it through
         * the callback.
         */
        default void onAndroidPermissionsRequest(GeckoSession session, String[] permissions,
                Callback callback) {
        }

        /**
         * As above: unanswered in this stub, rejected by GeckoView's default.
         */
        default void onMediaPermissionRequest(GeckoSession session, String uri,
                MediaSource[] video, MediaSource[] audio, MediaCallback callback) {
        }

        /** Answers an Android permission request; the engine hands one in. */
        interface Callback {
            void grant();

            void reject();
        }

        /** Answers a media request; the engine hands one in. */
        interface MediaCallback {
            void grant(MediaSource video, MediaSource audio);

            void reject();
        }

        final class MediaSource {
            public static final int SOURCE_CAMERA = 0;
            public static final int SOURCE_MICROPHONE = 2;
            public static final int TYPE_VIDEO = 0;
            public static final int TYPE_AUDIO = 1;

            public final int source;
            public final int type;

            public MediaSource(int source, int type) {
                this.source = source;
                this.type = type;
            }
        }

        /** A permission the page already holds, reported with a location. */
        final class ContentPermission {
        }
    }

    public interface PromptDelegate {
        default GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session,
                AlertPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session,
                ButtonPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onTextPrompt(GeckoSession session,
                TextPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onDateTimePrompt(GeckoSession session,
                DateTimePrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session,
                ChoicePrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onFilePrompt(GeckoSession session,
                FilePrompt prompt) {
            return null;
        }

        /** What a prompt was answered with: the confirmed value, or a dismissal. */
        final class PromptResponse {
            private final BasePrompt prompt;
            private final boolean confirmed;
            private final Object value;

            PromptResponse(BasePrompt prompt, boolean confirmed, Object value) {
                this.prompt = prompt;
                this.confirmed = confirmed;
                this.value = value;
            }

            /**
             * isConfirmed and getValue exist in this stub so that tests can read an answer;
             * GeckoView's PromptResponse has no public accessors for it. A dismissal gives false
             * and null.
             */
            public boolean isConfirmed() {
                return confirmed;
            }

            public Object getValue() {
                return value;
            }
        }

        /** Told by the engine when it withdraws or updates a prompt that is still open. */
        interface PromptInstanceDelegate {
            default void onPromptDismiss(BasePrompt prompt) {
            }

            default void onPromptUpdate(BasePrompt prompt) {
            }
        }

        /** A prompt takes one answer: a confirm or a dismiss; a second one throws. */
        abstract class BasePrompt {
            public final String title;
            private PromptInstanceDelegate delegate;
            private PromptResponse response;

            BasePrompt(String title) {
                this.title = title;
            }

            public void setDelegate(PromptInstanceDelegate delegate) {
                this.delegate = delegate;
            }

            public PromptInstanceDelegate getDelegate() {
                return delegate;
            }

            public boolean isComplete() {
                return response != null;
            }

            public PromptResponse dismiss() {
                return answer(false, null);
            }

            PromptResponse answer(boolean confirmed, Object value) {
                if (response != null) throw new IllegalStateException("Prompt is already answered");
                response = new PromptResponse(this, confirmed, value);
                return response;
            }
        }

        final class AlertPrompt extends BasePrompt {
            public final String message;

            public AlertPrompt(String title, String message) {
                super(title);
                this.message = message;
            }
        }

        final class ButtonPrompt extends BasePrompt {
            public final String message;

            public ButtonPrompt(String title, String message) {
                super(title);
                this.message = message;
            }

            public PromptResponse confirm(int button) {
                return answer(true, button);
            }
        }

        final class TextPrompt extends BasePrompt {
            public final String message;
            public final String defaultValue;

            public TextPrompt(String title, String message, String defaultValue) {
                super(title);
                this.message = message;
                this.defaultValue = defaultValue;
            }

            public PromptResponse confirm(String text) {
                return answer(true, text);
            }
        }

        final class DateTimePrompt extends BasePrompt {
            public static final class Type {
                public static final int DATE = 1;
                public static final int MONTH = 2;
                public static final int WEEK = 3;
                public static final int TIME = 4;
                public static final int DATETIME_LOCAL = 5;

                private Type() {}
            }

            public final int type;
            public final String defaultValue;
            public final String minValue;
            public final String maxValue;
            public final String stepValue;

            public DateTimePrompt(String title, int type, String defaultValue, String minValue,
                    String maxValue, String stepValue) {
                super(title);
                this.type = type;
                this.defaultValue = defaultValue;
                this.minValue = minValue;
                this.maxValue = maxValue;
                this.stepValue = stepValue;
            }

            public PromptResponse confirm(String datetime) {
                return answer(true, datetime);
            }
        }

        final class ChoicePrompt extends BasePrompt {
            public static final class Type {
                public static final int MENU = 1;
                public static final int SINGLE = 2;
                public static final int MULTIPLE = 3;

                private Type() {}
            }

            /** A row; a group has items, a separator has neither label nor items. */
            public static final class Choice {
                public final String label;
                public final Choice[] items;
                public final boolean separator;
                public final boolean disabled;
                public final boolean selected;

                public Choice(String label, Choice[] items, boolean separator, boolean disabled,
                        boolean selected) {
                    this.label = label;
                    this.items = items;
                    this.separator = separator;
                    this.disabled = disabled;
                    this.selected = selected;
                }
            }

            public final String message;
            public final int type;
            public final Choice[] choices;

            public ChoicePrompt(String title, String message, int type, Choice[] choices) {
                super(title);
                this.message = message;
                this.type = type;
                this.choices = choices;
            }

            public PromptResponse confirm(Choice choice) {
                return answer(true, new Choice[] { choice });
            }

            public PromptResponse confirm(Choice[] choices) {
                return answer(true, choices);
            }
        }

        final class FilePrompt extends BasePrompt {
            public static final class Type {
                public static final int SINGLE = 1;
                public static final int MULTIPLE = 2;
                public static final int FOLDER = 3;

                private Type() {}
            }

            public static final class Capture {
                public static final int NONE = 0;

                private Capture() {}
            }

            public final int type;
            public final String[] mimeTypes;
            public final int capture;

            public FilePrompt(String title, int type, String[] mimeTypes, int capture) {
                super(title);
                this.type = type;
                this.mimeTypes = mimeTypes;
                this.capture = capture;
            }

            /**
             * Both confirm overloads ignore the context and pass the Uris on as given. GeckoView's
             * confirm uses the context to turn each content Uri into a file path.
             */
            public PromptResponse confirm(Context context, Uri uri) {
                return answer(true, new Uri[] { uri });
            }

            public PromptResponse confirm(Context context, Uri[] uris) {
                return answer(true, uris);
            }
        }
    }
}

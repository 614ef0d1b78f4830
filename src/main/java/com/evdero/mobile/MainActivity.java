/*
 * Hosts one GeckoView browser session that opens a fixed start page and keeps top-level navigation
 * to URLs that pass trusted. Other user-tapped https, mailto, tel and sms links go to external
 * apps. onCreate stacks the browser, a thin progress bar and a full-screen status overlay, then
 * creates or reuses the process-wide runtime, opens a session and wires navigation, progress and
 * content delegates. Those delegates share the flags loadFailed, externalDownload, loadGeneration
 * and initialWorkspacePending, which decide whether the overlay shows a spinner, shows an error
 * with retry buttons, or is hidden. Permissions, prompts, activity results and downloads go to
 * MediaAndFiles and DownloadHandler, which read currentUrl through a supplier.
 */
package com.evdero.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebRequestError;
import org.mozilla.geckoview.WebResponse;

public final class MainActivity extends Activity {
    private static final String START_URL =
            "https://workspace.example/dashboard/salesmartly";

    /**
     * Static so that a recreated activity, after rotation or the retry button's recreate(), reuses
     * the runtime already built in this process; only an onCreate that finds it null builds one.
     */
    private static GeckoRuntime runtime;

    /**
     * Runs deferred loads and timeouts on the main thread; every posted task also checks
     * destroyed, and onDestroy removes all pending ones.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private GeckoView browser;
    private GeckoSession session;
    private MediaAndFiles mediaAndFiles;
    private DownloadHandler downloadHandler;
    private ProgressBar progress;
    private ScrollView statusOverlay;
    private TextView statusTitle;
    private TextView statusMessage;
    private ProgressBar statusSpinner;
    private Button retryButton;
    private Button browserButton;

    /**
     * canGoBack mirrors onCanGoBack and fullScreen mirrors onFullScreen; onBackPressed reads both
     * to pick its action.
     */
    private boolean canGoBack;
    private boolean fullScreen;
    private boolean destroyed;
    /**
     * Set when a response is handed to DownloadHandler, so the load error and page stop that
     * follow it show no error overlay; cleared again at every onPageStart.
     */
    private boolean externalDownload;
    /**
     * Set by showError and cleared on page start or retry; it stops the 30 s timeout from
     * replacing an error already shown and stops the 100 ms hide step from hiding one.
     */
    private boolean loadFailed;
    /**
     * Bumped on each onPageStart; delayed tasks capture the value and act only if no newer page
     * started, so a timeout posted at generation 3 does nothing once it is 4.
     */
    private int loadGeneration;
    /**
     * Last top-level URL accepted by onLocationChange, or a restored value that passes trusted;
     * the helpers read it through their suppliers and retry reloads it.
     */
    private String currentUrl = START_URL;
    /**
     * True until the start page path is reached; while true, landing on any other /dashboard path
     * redirects once to START_URL, and visiting /login sets it again.
     */
    private boolean initialWorkspacePending = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the page can keep a
        // focused input visible.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);

        browser = new GeckoView(this);
        root.addView(browser, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // A 3 dp bar pinned to the top, fed by onProgressChange and hidden on page stop or on any
        // error.
        progress = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        root.addView(progress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(3), Gravity.TOP));

        // Added after the browser and the bar, so in the FrameLayout it is drawn above both and
        // covers the page while visible.
        createStatusOverlay(root);
        setContentView(root);

        // Shown before the engine starts, so a slow first runtime creation shows a spinner instead
        // of a blank screen.
        showLoading("正在打开叮单",
                "首次启动正在准备内置网页引擎，请稍候。");

        // A saved URL that fails trusted is dropped, and currentUrl stays at START_URL.
        if (savedInstanceState != null) {
            initialWorkspacePending =
                    savedInstanceState.getBoolean("initialWorkspacePending", true);
            String restored = savedInstanceState.getString("currentUrl", START_URL);
            if (trusted(restored)) {
                currentUrl = restored;
            }
        }

        try {
            // configFilePath calls prepareRuntimeConfig only when a new runtime is built; its
            // IllegalStateException lands in the catch below.
            if (runtime == null) {
                GeckoRuntimeSettings runtimeSettings = new GeckoRuntimeSettings.Builder()
                        .configFilePath(prepareRuntimeConfig())
                        .javaScriptEnabled(true)
                        .webFontsEnabled(true)
                        .remoteDebuggingEnabled(false)
                        .consoleOutput(false)
                        .debugLogging(false)
                        .aboutConfigEnabled(false)
                        .allowInsecureConnections(GeckoRuntimeSettings.HTTPS_ONLY)
                        .build();
                runtime = GeckoRuntime.create(getApplicationContext(), runtimeSettings);
            }

            GeckoSessionSettings sessionSettings = new GeckoSessionSettings.Builder()
                    .usePrivateMode(false)
                    .allowJavascript(true)
                    .suspendMediaWhenInactive(true)
                    .viewportMode(GeckoSessionSettings.VIEWPORT_MODE_MOBILE)
                    .userAgentMode(GeckoSessionSettings.USER_AGENT_MODE_MOBILE)
                    .build();
            session = new GeckoSession(sessionSettings);
            // The suppliers read currentUrl at call time, so both helpers see the latest accepted
            // page, not the value at construction.
            mediaAndFiles = new MediaAndFiles(this, () -> currentUrl);
            downloadHandler = new DownloadHandler(this, () -> currentUrl);
            session.setPermissionDelegate(mediaAndFiles);
            session.setPromptDelegate(mediaAndFiles);
            // Delegates are attached before open and loadUri, so the first load's navigation and
            // progress events are caught.
            configureDelegates();
            session.open(runtime);
            browser.setSession(session);
            browser.requestFocus();
            session.loadUri(currentUrl);
        } catch (RuntimeException | LinkageError failure) {
            // Runtime exceptions and LinkageError, such as a native library that fails to load,
            // end here; session may then be null or closed, so the retry button recreates the
            // activity.
            showError("无法启动内置网页引擎",
                    "请确认安装包完整，并重新打开叮单。仍无法启动时，可重新下载本安装包。");
        }
    }

    /**
     * Scales by display density and rounds; 3 dp at density 2.75 gives 8.25, which rounds to 8 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Copies the bundled asset into the app's files directory, overwriting any earlier copy, and
     * returns the absolute path. Any I/O failure becomes IllegalStateException, which onCreate
     * turns into the startup error overlay.
     */
    private String prepareRuntimeConfig() {
        File target = new File(getFilesDir(), "dingdan-gecko-runtime.yaml");
        try (InputStream input = getAssets().open("gecko-runtime.yaml");
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at end of stream; writing only count bytes keeps a short final read
            // from copying stale buffer bytes.
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return target.getAbsolutePath();
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot prepare local Gecko settings", failure);
        }
    }

    private void createStatusOverlay(FrameLayout root) {
        statusOverlay = new ScrollView(this);
        statusOverlay.setFillViewport(true);
        statusOverlay.setBackgroundColor(Color.WHITE);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(26), dp(28), dp(26), dp(28));
        // The clickable box takes the touches, so taps on the overlay don't reach the GeckoView
        // under it.
        box.setClickable(true);
        statusOverlay.addView(box, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        statusSpinner = new ProgressBar(this);
        box.addView(statusSpinner, new LinearLayout.LayoutParams(dp(36), dp(36)));

        statusTitle = new TextView(this);
        statusTitle.setTextSize(21);
        statusTitle.setTextColor(Color.rgb(31, 35, 41));
        statusTitle.setGravity(Gravity.CENTER);
        statusTitle.setPadding(0, dp(18), 0, dp(12));
        box.addView(statusTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        statusMessage = new TextView(this);
        statusMessage.setTextSize(15);
        statusMessage.setTextColor(Color.rgb(100, 106, 115));
        statusMessage.setGravity(Gravity.CENTER);
        statusMessage.setLineSpacing(dp(3), 1.0f);
        box.addView(statusMessage, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        retryButton = new Button(this);
        retryButton.setText("重新打开页面");
        // If the session never opened or has closed, recreate reruns onCreate; otherwise
        // loadFailed is cleared and currentUrl reloads, falling back to START_URL when it fails
        // trusted.
        retryButton.setOnClickListener(view -> {
            if (session == null || !session.isOpen()) {
                recreate();
            } else {
                loadFailed = false;
                session.loadUri(trusted(currentUrl) ? currentUrl : START_URL);
            }
        });
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        retryParams.topMargin = dp(18);
        box.addView(retryButton, retryParams);

        browserButton = new Button(this);
        browserButton.setText("在系统浏览器打开");
        // Always opens START_URL externally, whatever page failed.
        browserButton.setOnClickListener(view -> openExternal(Uri.parse(START_URL)));
        LinearLayout.LayoutParams browserParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        box.addView(browserButton, browserParams);

        TextView identity = new TextView(this);
        identity.setText("叮单 2026.11.03.1\n内置 Gecko 159 网页引擎 · 不依赖手机旧版 WebView");
        identity.setTextSize(12);
        identity.setTextColor(Color.rgb(100, 106, 115));
        identity.setGravity(Gravity.CENTER);
        identity.setPadding(0, dp(16), 0, 0);
        box.addView(identity, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(statusOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Accepts only https on the one fixed host, compared case-insensitively, with no port or port
     * 443 and no user-info. Null gives false; the same host on port 8443, or a URL with a user@
     * part, is rejected.
     */
    static boolean trusted(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "workspace.example".equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getUserInfo() == null;
    }

    private void configureDelegates() {
        session.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
            @Override
            public GeckoResult<AllowOrDeny> onLoadRequest(
                    GeckoSession geckoSession,
                    GeckoSession.NavigationDelegate.LoadRequest request) {
                // Blob URIs that DownloadHandler.ownedBlob accepts are allowed only while the
                // current page passes trusted, so page downloads can start without leaving the
                // app.
                if (trusted(currentUrl) && DownloadHandler.ownedBlob(request.uri)) {
                    return GeckoResult.fromValue(AllowOrDeny.ALLOW);
                }
                if (trusted(request.uri)) {
                    // New-window requests to trusted URLs are denied and then loaded in this same
                    // session on a later main-loop turn, since the activity has only one session.
                    if (request.target == GeckoSession.NavigationDelegate.TARGET_WINDOW_NEW) {
                        handler.post(() -> {
                            if (!destroyed) geckoSession.loadUri(request.uri);
                        });
                        return GeckoResult.fromValue(AllowOrDeny.DENY);
                    }
                    return GeckoResult.fromValue(AllowOrDeny.ALLOW);
                }
                Uri uri = Uri.parse(request.uri);
                String scheme = uri.getScheme();
                // Untrusted targets are always denied in-app; only user-gesture requests with
                // these four schemes are passed to another app, and all others are dropped without
                // notice.
                if (request.hasUserGesture && ("https".equalsIgnoreCase(scheme)
                        || "mailto".equalsIgnoreCase(scheme)
                        || "tel".equalsIgnoreCase(scheme)
                        || "sms".equalsIgnoreCase(scheme))) {
                    openExternal(uri);
                }
                return GeckoResult.fromValue(AllowOrDeny.DENY);
            }

            @Override
            public GeckoResult<AllowOrDeny> onSubframeLoadRequest(
                    GeckoSession geckoSession,
                    GeckoSession.NavigationDelegate.LoadRequest request) {
                // Subframes are allowed for about:blank or any https URL, whatever its host; any
                // other scheme, such as http, is denied.
                boolean allowed = "about:blank".equals(request.uri)
                        || "https".equalsIgnoreCase(Uri.parse(request.uri).getScheme());
                return GeckoResult.fromValue(allowed ? AllowOrDeny.ALLOW : AllowOrDeny.DENY);
            }

            @Override
            public void onLocationChange(
                    GeckoSession geckoSession,
                    String url,
                    List<GeckoSession.PermissionDelegate.ContentPermission> permissions,
                    Boolean hasUserGesture) {
                // about:blank and owned blob locations return early, so currentUrl keeps pointing
                // at the real page for retry and the helpers.
                if ("about:blank".equals(url)
                        || (DownloadHandler.ownedBlob(url) && trusted(currentUrl))) {
                    return;
                }
                if (!trusted(url)) {
                    // Stops the load and shows the error while currentUrl keeps its last trusted
                    // value, so retry returns there.
                    geckoSession.stop();
                    showError("无法在叮单内打开此链接",
                            "请返回叮单页面，或使用系统浏览器打开外部链接。");
                    return;
                }
                currentUrl = url;
                String path = Uri.parse(url).getPath();
                // /login sets the flag; the next /dashboard visit matches below, clears the flag
                // and posts one redirect to START_URL. Reaching the start path directly
                // clears it first, so that load never redirects again.
                if ("/login".equals(path)) {
                    initialWorkspacePending = true;
                }
                if ("/dashboard/salesmartly".equals(path)) {
                    initialWorkspacePending = false;
                }
                if (initialWorkspacePending
                        && path != null
                        && ("/dashboard".equals(path)
                                || path.startsWith("/dashboard/"))) {
                    initialWorkspacePending = false;
                    // Posted rather than loaded inside the location callback, and skipped if the
                    // activity was destroyed meanwhile.
                    handler.post(() -> {
                        if (!destroyed) {
                            geckoSession.loadUri(START_URL);
                        }
                    });
                }
            }

            @Override
            public void onCanGoBack(GeckoSession geckoSession, boolean canGoBackValue) {
                canGoBack = canGoBackValue;
            }

            @Override
            public GeckoResult<String> onLoadError(
                    GeckoSession geckoSession,
                    String uri,
                    WebRequestError error) {
                // After a response went to DownloadHandler, the failure of the unrendered load
                // shows no overlay.
                if (externalDownload) {
                    return null;
                }
                showError("暂时无法打开叮单",
                        "请检查网络和手机时间后重试。安全连接校验保持开启，账号登录状态不会因重试而清除。");
                return null;
            }
        });

        session.setProgressDelegate(new GeckoSession.ProgressDelegate() {
            @Override
            public void onPageStart(GeckoSession geckoSession, String url) {
                // Resets the flags, bumps the generation and shows the spinner; the 30 s check
                // then shows an error only if no newer page started, the overlay is still up and
                // no error was shown.
                loadFailed = false;
                externalDownload = false;
                loadGeneration += 1;
                progress.setVisibility(View.VISIBLE);
                showLoading("正在打开叮单", "正在加载正式站手机页面，请稍候。");
                int generation = loadGeneration;
                handler.postDelayed(() -> {
                    if (!destroyed && generation == loadGeneration
                            && statusOverlay.getVisibility() == View.VISIBLE
                            && !loadFailed) {
                        showError("页面加载时间较长",
                                "请检查网络后重新打开页面。");
                    }
                }, 30000);
            }

            @Override
            public void onPageStop(GeckoSession geckoSession, boolean success) {
                progress.setVisibility(View.GONE);
                // A stop after a download only hides the overlay and skips the failure path.
                if (externalDownload) {
                    statusOverlay.setVisibility(View.GONE);
                    return;
                }
                if (!success) {
                    // Keeps a more specific message already set by onLoadError or onLocationChange
                    // rather than replacing it.
                    if (!loadFailed) {
                        showError("页面没有成功打开",
                                "请检查网络后重试，或稍后重新打开叮单。");
                    }
                    return;
                }
                int generation = loadGeneration;
                // Hides the overlay 100 ms later only if no newer page started, no error appeared
                // and currentUrl passes trusted; otherwise the overlay stays up.
                handler.postDelayed(() -> {
                    if (!destroyed && !loadFailed && generation == loadGeneration
                            && trusted(currentUrl)) {
                        statusOverlay.setVisibility(View.GONE);
                        browser.requestFocus();
                    }
                }, 100);
            }

            @Override
            public void onProgressChange(GeckoSession geckoSession, int value) {
                progress.setProgress(value);
            }
        });

        session.setContentDelegate(new GeckoSession.ContentDelegate() {
            @Override
            public void onExternalResponse(
                    GeckoSession geckoSession,
                    WebResponse response) {
                // Flags are set before the handoff, so this load's later stop and error are
                // treated as a download.
                externalDownload = true;
                loadFailed = false;
                progress.setVisibility(View.GONE);
                statusOverlay.setVisibility(View.GONE);
                downloadHandler.handle(response);
            }

            @Override
            public void onFullScreen(GeckoSession geckoSession, boolean value) {
                // Recorded so that back leaves full screen before going back in history.
                fullScreen = value;
                if (value) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }

            @Override
            public void onCrash(GeckoSession geckoSession) {
                // Crash and kill both leave the retry overlay; if the session is no longer open,
                // retry recreates the activity.
                showError("页面组件意外退出",
                        "请重新打开页面。账号登录信息会保留。");
            }

            @Override
            public void onKill(GeckoSession geckoSession) {
                showError("页面组件已停止",
                        "请重新打开页面。");
            }
        });
    }

    /**
     * Leaves loadFailed alone; onPageStart clears it before calling this.
     */
    private void showLoading(String title, String message) {
        statusTitle.setText(title);
        statusMessage.setText(message);
        statusSpinner.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        browserButton.setVisibility(View.GONE);
        statusOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Setting loadFailed first makes pending timeout and hide tasks skip their work while this
     * error is on screen.
     */
    private void showError(String title, String message) {
        loadFailed = true;
        progress.setVisibility(View.GONE);
        statusTitle.setText(title);
        statusMessage.setText(message);
        statusSpinner.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        browserButton.setVisibility(View.VISIBLE);
        statusOverlay.setVisibility(View.VISIBLE);
    }

    private void openExternal(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // CATEGORY_BROWSABLE limits the match to activities that accept links from a browser;
            // no handler or a SecurityException ends in a toast.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException failure) {
            Toast.makeText(this, "手机上没有可打开此链接的应用", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 保存下载的结果优先于普通文件选择处理。
        if (downloadHandler == null
                || !downloadHandler.onActivityResult(requestCode, resultCode, data)) {
            // downloadHandler.onActivityResult returns whether it used the result; only unused
            // results, or all results if it is null, reach mediaAndFiles.
            if (mediaAndFiles != null) {
                mediaAndFiles.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both helpers stay null when startup failed before they were created.
        if (mediaAndFiles != null) {
            mediaAndFiles.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // Back exits full screen first, then goes back in page history, and only then uses the
        // default behaviour.
        if (session != null && fullScreen) {
            session.exitFullScreen();
        } else if (session != null && canGoBack) {
            session.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate; the URL is checked again there before use.
        outState.putString("currentUrl", currentUrl);
        outState.putBoolean("initialWorkspacePending", initialWorkspacePending);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // Deactivating the session lets suspendMediaWhenInactive pause media; onResume reactivates
        // in the reverse order.
        if (session != null && session.isOpen()) {
            session.setFocused(false);
            session.setActive(false);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (session != null && session.isOpen()) {
            session.setActive(true);
            session.setFocused(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Setting destroyed and dropping posted tasks comes first, so no queued load touches a
        // closing session; the view releases the session before it is closed, and the static
        // runtime stays alive for reuse.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (mediaAndFiles != null) mediaAndFiles.close();
        if (downloadHandler != null) downloadHandler.close();
        if (browser != null) browser.releaseSession();
        if (session != null && session.isOpen()) session.close();
        super.onDestroy();
    }
}

/*
 * Handles a GeckoView session's Android permission, media-capture, file-picker and dialog requests
 * for one Activity, and answers only while the object is open, the activity is alive and the
 * current URL passes trusted(). Permission requests go through requirePermissions, which keeps at
 * most one native request in flight and settles every queued waiter when the host forwards the
 * result. File prompts try the framework photo picker, a system OEM picker, then GET_CONTENT and
 * OPEN_DOCUMENT choosers. The chosen content is copied on a worker thread into a cache-backed
 * SelectedFileStore operation, and the pending GeckoResult is completed back on the main thread.
 * Alert, button, text, date-time and choice prompts share one active dialog slot, and starting any
 * prompt cancels the previous file or dialog prompt. The host must forward
 * onRequestPermissionsResult and onActivityResult, and must call close() when done.
 */
package com.evdero.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

/**
 * Besides the two GeckoView delegate interfaces, the object exposes onRequestPermissionsResult,
 * onActivityResult and close for the host Activity to call; all state is touched on the main
 * thread except the copy work submitted to fileWorker and fileCleanup.
 */
public final class MediaAndFiles implements GeckoSession.PermissionDelegate,
        GeckoSession.PromptDelegate {
    /**
     * Request code for the single native permission dialog; onRequestPermissionsResult ignores any
     * other code.
     */
    private static final int NATIVE_PERMISSION_REQUEST = 6811;
    private static final String OEM_PHOTO_PICKER =
            "androidx.activity.result.contract.action.PICK_IMAGES";
    private static final String OEM_PHOTO_LIMIT =
            "androidx.activity.result.contract.extra.PICK_IMAGES_MAX";
    private static final String OEM_PHOTO_TAB =
            "androidx.activity.result.contract.extra.PICK_IMAGES_LAUNCH_TAB";
    /**
     * Upper bound on items in one visual multi-selection; it caps both the picker limit extras and
     * the ClipData count check in onActivityResult.
     */
    private static final int MAX_VISUAL_SELECTION = 20;

    private final Activity activity;
    /**
     * Read on every check so that navigation away from the allowed host takes effect immediately,
     * even for callbacks that arrive later.
     */
    private final Supplier<String> currentUrl;
    /**
     * Callers queued behind the one in-flight native permission request, settled together by
     * finishNativePermissions.
     */
    private final List<PermissionWaiter> permissionWaiters = new ArrayList<>();
    /**
     * Permissions still ungranted after a native request finished; they are never cleared, so
     * later requests for them fail without showing a dialog for the rest of this object's life.
     */
    private final Set<String> deniedThisSession = new LinkedHashSet<>();
    /**
     * Null when no native request is pending; otherwise holds exactly the permissions passed to
     * requestPermissions.
     */
    private Set<String> inFlightPermissions;

    private GeckoResult<PromptResponse> fileResult;
    private FilePrompt filePrompt;
    private GeckoSession fileSession;
    /**
     * Request code of the picker that is currently open, or -1 when no file prompt is pending;
     * onActivityResult drops results whose code does not match.
     */
    private int fileRequestCode = -1;
    /**
     * Next code handed out to a file picker, cycling from 6000 to 6500 so it never collides with
     * NATIVE_PERMISSION_REQUEST.
     */
    private int nextFileRequest = 6000;
    /**
     * The copy operation for the current file prompt; the timeout and worker callbacks compare
     * against it to detect that they have gone stale.
     */
    private SelectedFileStore.Operation fileImport;
    private Future<?> fileImportTask;
    /**
     * Delayed runnable kept so that clearFilePrompt can remove it from fileHandler.
     */
    private Runnable fileTimeout;
    private AlertDialog fileProgress;
    private GeckoResult<PromptResponse> dialogResult;
    private BasePrompt dialogPrompt;
    private AlertDialog activeDialog;
    /**
     * Date or time picker opened from within a date-time dialog; clearDialogPrompt dismisses it
     * together with activeDialog.
     */
    private AlertDialog auxiliaryDialog;
    /**
     * Maximum number of items accepted from a picker result, where 0 means there is no cap.
     */
    private int fileSelectionLimit;
    /**
     * Once set by close(), activeTrustedPage() is false, so every later request is refused or
     * dismissed.
     */
    private boolean closed;
    /**
     * Main-thread handler that carries worker results and the import timeout back onto the thread
     * that owns the prompt state.
     */
    private final Handler fileHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs one import at a time; close() interrupts it with shutdownNow.
     */
    private final ExecutorService fileWorker = Executors.newSingleThreadExecutor();
    /**
     * Separate executor for deleting copies, so discarding is not queued behind an import and can
     * still run queued work after close() calls shutdown.
     */
    private final ExecutorService fileCleanup = Executors.newSingleThreadExecutor();
    /**
     * Operations whose copied files were handed to the page; they are discarded only in close().
     */
    private final Set<SelectedFileStore.Operation> retainedUploads = new LinkedHashSet<>();

    /**
     * Construction also queues removal of leftover upload copies: anything in the selected-uploads
     * cache directory older than now minus 86,400,000 ms (24 hours) is passed to
     * SelectedFileStore.removeStale.
     */
    public MediaAndFiles(Activity activity, Supplier<String> currentUrl) {
        this.activity = activity;
        this.currentUrl = currentUrl;
        fileCleanup.execute(() -> SelectedFileStore.removeStale(
                new File(activity.getCacheDir(), "selected-uploads"),
                System.currentTimeMillis() - 24L * 60 * 60 * 1000));
    }

    /**
     * Accepts only an https URL on one fixed host, with either the default port (-1) or 443 and no
     * user info; null returns false, and so does an http URL or a URL with any other port, such as
     * 8443.
     */
    private static boolean trusted(String value) {
        if (value == null) return false;
        final Uri uri = Uri.parse(value);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "workspace.example".equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getUserInfo() == null;
    }

    /**
     * Checked both when a request arrives and again when it is answered, because the activity may
     * finish or the page may navigate while a dialog or picker is open.
     */
    private boolean activeTrustedPage() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed()
                && trusted(currentUrl.get());
    }

    @Override
    public void onAndroidPermissionsRequest(GeckoSession session, String[] permissions,
            GeckoSession.PermissionDelegate.Callback callback) {
        // Only camera and microphone may be requested; any other entry rejects the whole request
        // before anything is queued. A null or empty array leaves the set empty, which granted()
        // treats as already granted.
        final Set<String> requested = new LinkedHashSet<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (!Manifest.permission.RECORD_AUDIO.equals(permission)
                        && !Manifest.permission.CAMERA.equals(permission)) {
                    callback.reject();
                    return;
                }
                requested.add(permission);
            }
        }
        requirePermissions(requested, callback::grant, callback::reject);
    }

    /**
     * A capture request is granted only when the current page and the requesting URI both pass the
     * host check, and when each supplied source array contains a camera or microphone source of
     * the matching type.
     */
    @Override
    public void onMediaPermissionRequest(GeckoSession session, String uri,
            MediaSource[] video, MediaSource[] audio, MediaCallback callback) {
        if (!activeTrustedPage() || !trusted(uri)) {
            callback.reject();
            return;
        }
        final MediaSource selectedVideo = selectSource(video, MediaSource.SOURCE_CAMERA,
                MediaSource.TYPE_VIDEO);
        final MediaSource selectedAudio = selectSource(audio, MediaSource.SOURCE_MICROPHONE,
                MediaSource.TYPE_AUDIO);
        // Rejects in three cases: a video array was supplied but holds no camera video source, an
        // audio array was supplied but holds no microphone audio source, or neither array was
        // supplied.
        if ((video != null && selectedVideo == null)
                || (audio != null && selectedAudio == null)
                || (selectedVideo == null && selectedAudio == null)) {
            callback.reject();
            return;
        }
        final Set<String> requested = new LinkedHashSet<>();
        if (selectedVideo != null) requested.add(Manifest.permission.CAMERA);
        if (selectedAudio != null) requested.add(Manifest.permission.RECORD_AUDIO);
        // The page and the URI are checked again after the native dialog, because the user may
        // have navigated while it was showing.
        requirePermissions(requested, () -> {
            if (!activeTrustedPage() || !trusted(uri)) callback.reject();
            else callback.grant(selectedVideo, selectedAudio);
        }, callback::reject);
    }

    /**
     * Returns the first non-null entry whose source and type both match, or null when the array is
     * null or has no match.
     */
    private static MediaSource selectSource(MediaSource[] sources, int source, int type) {
        if (sources == null) return null;
        for (MediaSource candidate : sources) {
            if (candidate != null && candidate.source == source && candidate.type == type) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * True for an empty set, because the loop never runs.
     */
    private boolean granted(Set<String> permissions) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Runs exactly one of the two callbacks, either now or after the native dialog finishes. Order
     * of checks: inactive page denies, all granted grants, an earlier denial in this session
     * denies, a request that would widen the in-flight one denies; otherwise the caller is queued
     * and, if nothing is in flight, the native dialog is opened.
     */
    private void requirePermissions(Set<String> permissions, Runnable onGranted,
            Runnable onDenied) {
        if (!activeTrustedPage()) {
            onDenied.run();
            return;
        }
        if (granted(permissions)) {
            onGranted.run();
            return;
        }
        // A permission denied earlier in this session fails immediately instead of opening
        // another native dialog.
        final Set<String> missing = new LinkedHashSet<>();
        for (final String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                if (deniedThisSession.contains(permission)) {
                    onDenied.run();
                    return;
                }
                missing.add(permission);
            }
        }
        // Example: with CAMERA in flight, a new request missing only CAMERA waits for the same
        // dialog, while one also missing RECORD_AUDIO is denied at once.
        if (inFlightPermissions != null && !inFlightPermissions.containsAll(missing)) {
            // The single native request cannot expand its scope.
            onDenied.run();
            return;
        }
        // The full set is stored, not just the missing part, so that finishNativePermissions
        // re-checks everything the caller needs.
        permissionWaiters.add(new PermissionWaiter(new LinkedHashSet<>(permissions),
                onGranted, onDenied));
        // A second caller shares the dialog that is already showing rather than opening another
        // one.
        if (inFlightPermissions != null) return;
        inFlightPermissions = missing;
        try {
            activity.requestPermissions(missing.toArray(new String[0]), NATIVE_PERMISSION_REQUEST);
        } catch (RuntimeException e) {
            // If the request cannot be started, the waiters are settled at once; with nothing
            // granted, each one is rejected.
            finishNativePermissions();
        }
    }

    /**
     * Returns false for foreign request codes so the host can pass them on; the result arrays are
     * not read, because finishNativePermissions asks the activity for the current grant state.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] results) {
        if (requestCode != NATIVE_PERMISSION_REQUEST) return false;
        finishNativePermissions();
        return true;
    }

    /**
     * Also called from close(), where activeTrustedPage() is false, so every waiter is rejected
     * there.
     */
    private void finishNativePermissions() {
        if (inFlightPermissions != null) {
            for (String permission : inFlightPermissions) {
                if (activity.checkSelfPermission(permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    deniedThisSession.add(permission);
                }
            }
        }
        inFlightPermissions = null;
        // The waiters are copied and the list cleared before any callback runs, so a callback that
        // requests permissions again starts a fresh queue instead of changing the list being
        // iterated.
        final List<PermissionWaiter> waiters = new ArrayList<>(permissionWaiters);
        permissionWaiters.clear();
        for (PermissionWaiter waiter : waiters) {
            if (activeTrustedPage() && granted(waiter.permissions)) waiter.grant.run();
            else waiter.reject.run();
        }
    }

    @Override
    public GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt) {
        // Folder picking is never offered, and an inactive page gets an immediate dismissal
        // without opening a picker.
        if (!activeTrustedPage() || prompt.type == FilePrompt.Type.FOLDER) {
            return GeckoResult.fromValue(prompt.dismiss());
        }
        // Only one prompt may be pending, so any earlier file or dialog prompt is completed with a
        // dismissal before the new state is stored.
        cancelFilePrompt();
        cancelDialogPrompt();
        final GeckoResult<PromptResponse> result = new GeckoResult<>();
        filePrompt = prompt;
        fileSession = session;
        fileResult = result;
        // Example: a request given code 6500 leaves nextFileRequest at 6501, which resets it to
        // 6000, so the codes used are 6000 through 6500 inclusive.
        final int requestCode = nextFileRequest++;
        fileRequestCode = requestCode;
        if (nextFileRequest > 6500) {
            // Request codes cycle within a private range.
            nextFileRequest = 6000;
        }
        // When GeckoView withdraws the prompt, the picker and any import are cancelled, but only
        // if this prompt is still the current one.
        prompt.setDelegate(new PromptInstanceDelegate() {
            @Override public void onPromptDismiss(BasePrompt p) {
                if (filePrompt == p) cancelFilePrompt();
            }
        });

        // Keeps only entries shaped like type/subtype and lower-cases them; entries such as bare
        // file extensions are dropped, and an empty result means no type filter at all.
        final List<String> mimes = new ArrayList<>();
        if (prompt.mimeTypes != null) {
            for (String mime : prompt.mimeTypes) {
                if (mime != null && mime.matches("[A-Za-z0-9.+*-]+/[A-Za-z0-9.+*-]+")) {
                    mimes.add(mime.toLowerCase(Locale.ROOT));
                }
            }
        }

        final boolean multiple = prompt.type == FilePrompt.Type.MULTIPLE;

        // The media path is used only when no capture is requested and every accepted type is
        // image or video; otherwise the generic document chooser is used directly.
        if (prompt.capture == FilePrompt.Capture.NONE && !mimes.isEmpty()
                && mimes.stream().allMatch(mime ->
                        mime.startsWith("image/") || mime.startsWith("video/"))) {
            // Provisional cap for this path; startFrameworkPhotoPicker may lower it to the
            // device's own maximum.
            fileSelectionLimit = multiple ? MAX_VISUAL_SELECTION : 1;
            if (startPhotoPicker(mimes, multiple)) return result;
            // Fallback when no photo picker launched; the chooser is shown only if some activity
            // can handle GET_CONTENT for these types.
            final Intent pick = openablePicker(Intent.ACTION_GET_CONTENT, mimes, multiple);
            if (pick.resolveActivity(activity.getPackageManager()) != null
                    && startFilePicker(Intent.createChooser(pick, "选择照片和视频"))) {
                return result;
            }
        }

        // Last resort, also used when the media path could not start anything; if even this fails,
        // the user sees a message and the prompt is dismissed.
        final Intent openable = openablePicker(Intent.ACTION_OPEN_DOCUMENT, mimes, multiple);
        if (!startFilePicker(Intent.createChooser(openable, "选择上传文件"))) {
            failFilePrompt(prompt, "无法打开系统文件选择器，请重试。");
        }
        return result;
    }

    /**
     * Returns false, so that the caller falls back, whenever the photo picker's single type filter
     * cannot represent the requested set.
     */
    private boolean startPhotoPicker(List<String> mimes, boolean multiple) {
        final boolean allVisual = mimes.contains("image/*") && mimes.contains("video/*");
        final String type = mimes.size() == 1 ? mimes.get(0)
                : allVisual ? null
                : mimes.get(0).startsWith("image/") ? "image/*" : "video/*";
        if (type != null) {
            final String wildcard = type.substring(0, type.length() - 1);
            if (!mimes.contains(type)
                    || mimes.stream().anyMatch(mime -> !mime.startsWith(wildcard))) return false;
        }
        // The platform picker is preferred; the system OEM picker is tried only when the platform
        // one is unavailable or refused.
        return startFrameworkPhotoPicker(type, allVisual, multiple)
                || startOemPhotoPicker(type, allVisual, multiple);
    }

    private boolean startFrameworkPhotoPicker(String type, boolean allVisual,
            boolean multiple) {
        // Below API 30 there is no SDK extension for R to query, so the platform picker is not
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        final int extension = SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
        // Below API 33 the framework photo picker needs SDK extension 2.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && extension < 2) return false;
        final Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        if (type != null) intent.setType(type);
        // The launch-tab extra is added only where the platform supports it (API 35 or extension
        // 12); it is set only when both images and videos are allowed.
        if (allVisual && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                || extension >= 12)) {
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_LAUNCH_TAB,
                    MediaStore.PICK_IMAGES_TAB_ALBUMS);
        }
        // Multiple selection needs a device limit of at least two.
        final int userLimit = multiple ? Math.min(MAX_VISUAL_SELECTION,
                MediaStore.getPickImagesMaxLimit()) : 1;
        if (multiple) {
            if (userLimit < 2) return false;
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, userLimit);
        }
        // fileSelectionLimit is changed only after a successful launch, so a failed attempt leaves
        // the caller's value in place for the fallback pickers.
        if (!startFilePicker(intent)) return false;
        fileSelectionLimit = userLimit;
        return true;
    }

    private boolean startOemPhotoPicker(String type, boolean allVisual, boolean multiple) {
        final Intent intent = new Intent(OEM_PHOTO_PICKER);
        // Only an exported activity from a system package that answers the default category is
        // used, and the intent is then pinned to that exact component.
        final ResolveInfo info = activity.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY | PackageManager.MATCH_SYSTEM_ONLY);
        if (info == null || info.activityInfo == null || !info.activityInfo.exported) return false;
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        if (type != null) intent.setType(type);
        if (allVisual) intent.putExtra(OEM_PHOTO_TAB, MediaStore.PICK_IMAGES_TAB_ALBUMS);
        // The OEM picker receives the fixed cap of 20 rather than a device-reported limit, and
        // fileSelectionLimit keeps the cap set in onFilePrompt.
        if (multiple) intent.putExtra(OEM_PHOTO_LIMIT, MAX_VISUAL_SELECTION);
        return startFilePicker(intent);
    }

    private static Intent openablePicker(String action, List<String> mimes, boolean multiple) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimes.size() == 1 ? mimes.get(0) : "*/*");
        if (mimes.size() > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        return intent;
    }

    /**
     * Uses the current fileRequestCode, so it must be called after onFilePrompt has assigned one;
     * failure to launch is reported as false rather than thrown.
     */
    private boolean startFilePicker(Intent intent) {
        try {
            activity.startActivityForResult(intent, fileRequestCode);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /**
     * The alert has a single OK button and answers with a dismissal; backing out of the dialog
     * answers the same way through displayDialog's cancel listener.
     */
    @Override
    public GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) {
        if (!activeTrustedPage()) return GeckoResult.fromValue(prompt.dismiss());
        final GeckoResult<PromptResponse> result = beginDialogPrompt(prompt);
        displayDialog(prompt, result, new AlertDialog.Builder(activity)
                .setTitle(prompt.title == null ? "叮单" : prompt.title)
                .setMessage(prompt.message)
                .setPositiveButton("确定",
                        (dialog, which) -> completeDialogPrompt(prompt, prompt::dismiss)));
        return result;
    }

    @Override
    public GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt) {
        if (!activeTrustedPage()) return GeckoResult.fromValue(prompt.dismiss());
        final GeckoResult<PromptResponse> result = beginDialogPrompt(prompt);
        // The positive button confirms index 0 and the negative button confirms index 2;
        // cancelling the dialog instead sends a dismissal.
        displayDialog(prompt, result, new AlertDialog.Builder(activity)
                .setTitle(prompt.title == null ? "叮单" : prompt.title)
                .setMessage(prompt.message)
                .setPositiveButton("确定",
                        (dialog, which) -> completeDialogPrompt(prompt, () -> prompt.confirm(0)))
                .setNegativeButton("取消",
                        (dialog, which) -> completeDialogPrompt(prompt, () -> prompt.confirm(2))));
        return result;
    }

    @Override
    public GeckoResult<PromptResponse> onTextPrompt(GeckoSession session, TextPrompt prompt) {
        if (!activeTrustedPage()) return GeckoResult.fromValue(prompt.dismiss());
        final GeckoResult<PromptResponse> result = beginDialogPrompt(prompt);
        // Multi-line input, with the default text pre-filled and the cursor placed at its end.
        final EditText input = new EditText(activity);
        input.setSingleLine(false);
        input.setText(prompt.defaultValue == null ? "" : prompt.defaultValue);
        input.setSelection(input.getText().length());
        final LinearLayout container = new LinearLayout(activity);
        // Horizontal padding of 20 dp, converted to pixels for this screen's density.
        final int padding = dp(20);
        container.setPadding(padding, 0, padding, 0);
        container.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        displayDialog(prompt, result, new AlertDialog.Builder(activity)
                .setTitle(prompt.title == null ? "叮单" : prompt.title)
                .setMessage(prompt.message)
                .setView(container)
                .setPositiveButton("确定", (dialog, which) -> completeDialogPrompt(prompt,
                        () -> prompt.confirm(input.getText().toString())))
                .setNegativeButton("取消",
                        (dialog, which) -> completeDialogPrompt(prompt, prompt::dismiss)));
        return result;
    }

    /**
     * Free-text entry with an expected-format hint, optional date and time picker buttons that
     * rewrite the text, and validation against the prompt's min, max and step before the value is
     * sent.
     */
    @Override
    public GeckoResult<PromptResponse> onDateTimePrompt(GeckoSession session,
            DateTimePrompt prompt) {
        if (!activeTrustedPage()) return GeckoResult.fromValue(prompt.dismiss());
        final GeckoResult<PromptResponse> result = beginDialogPrompt(prompt);
        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), 0, dp(20), 0);
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        // Plain text with no suggestions, so typed dates and times are not changed by autocorrect.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setHint(dateTimeExample(prompt.type));
        input.setText(prompt.defaultValue == null ? "" : prompt.defaultValue);
        input.setSelection(input.getText().length());
        root.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final TextView help = new TextView(activity);
        String hint = "格式：" + dateTimeExample(prompt.type);
        if (prompt.minValue != null && !prompt.minValue.isEmpty()) {
            hint += "\n最早：" + prompt.minValue;
        }
        if (prompt.maxValue != null && !prompt.maxValue.isEmpty()) {
            hint += "\n最晚：" + prompt.maxValue;
        }
        help.setText(hint);
        root.addView(help, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The date button is added only for DATE and DATETIME_LOCAL; the time button below only
        // for TIME and DATETIME_LOCAL, so MONTH and WEEK rely on typing alone.
        if (prompt.type == DateTimePrompt.Type.DATE
                || prompt.type == DateTimePrompt.Type.DATETIME_LOCAL) {
            final Button pickDate = new Button(activity);
            pickDate.setText("选择日期");
            pickDate.setOnClickListener(view -> {
                LocalDate date;
                // The picker opens on the date currently typed in the field, or on today when the
                // text cannot be parsed.
                try {
                    date = prompt.type == DateTimePrompt.Type.DATE
                            ? LocalDate.parse(input.getText().toString().trim())
                            : LocalDateTime.parse(input.getText().toString().trim()).toLocalDate();
                } catch (RuntimeException ignored) {
                    date = LocalDate.now();
                }
                showAuxiliaryDialog(new DatePickerDialog(activity, (datePicker, y, m, d) -> {
                    // DatePickerDialog reports months from 0, so 1 is added. For DATETIME_LOCAL
                    // the time already typed is kept, and 09:00 is used when none can be parsed.
                    final LocalDate selected = LocalDate.of(y, m + 1, d);
                    if (prompt.type == DateTimePrompt.Type.DATE) input.setText(selected.toString());
                    else {
                        LocalTime time;
                        try {
                            time = LocalDateTime.parse(input.getText().toString().trim())
                                    .toLocalTime();
                        } catch (RuntimeException ignored) {
                            time = LocalTime.of(9, 0);
                        }
                        input.setText(LocalDateTime.of(selected, time).toString());
                    }
                }, date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth()));
            });
            root.addView(pickDate);
        }

        if (prompt.type == DateTimePrompt.Type.TIME
                || prompt.type == DateTimePrompt.Type.DATETIME_LOCAL) {
            final Button pickTime = new Button(activity);
            pickTime.setText("选择时间");
            pickTime.setOnClickListener(view -> {
                LocalTime time;
                try {
                    time = prompt.type == DateTimePrompt.Type.TIME
                            ? LocalTime.parse(input.getText().toString().trim())
                            : LocalDateTime.parse(input.getText().toString().trim()).toLocalTime();
                } catch (RuntimeException ignored) {
                    time = LocalTime.now();
                }
                // The time picker uses the 24-hour clock; for DATETIME_LOCAL the typed date is
                // kept, and today is used when none can be parsed.
                showAuxiliaryDialog(new TimePickerDialog(activity, (timePicker, h, m) -> {
                    final LocalTime selected = LocalTime.of(h, m);
                    if (prompt.type == DateTimePrompt.Type.TIME) {
                        input.setText(selected.toString());
                    } else {
                        LocalDate date;
                        try {
                            date = LocalDateTime.parse(input.getText().toString().trim())
                                    .toLocalDate();
                        } catch (RuntimeException ignored) {
                            date = LocalDate.now();
                        }
                        input.setText(LocalDateTime.of(date, selected).toString());
                    }
                }, time.getHour(), time.getMinute(), true));
            });
            root.addView(pickTime);
        }

        // The positive button gets no listener here because the builder's listeners always close
        // the dialog; its real handler is attached after show so that invalid input keeps the
        // dialog open. Clear confirms an empty string.
        displayDialog(prompt, result, new AlertDialog.Builder(activity)
                .setTitle(prompt.title == null ? "选择日期与时间" : prompt.title)
                .setView(root)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消",
                        (dialog, which) -> completeDialogPrompt(prompt, prompt::dismiss))
                .setNeutralButton("清空", (dialog, which) -> completeDialogPrompt(prompt,
                        () -> prompt.confirm(""))));
        // If showing failed, cancelDialogPrompt has already cleared dialogPrompt, so the handler
        // is attached only when this dialog is really showing.
        final AlertDialog shown = activeDialog;
        if (shown != null && dialogPrompt == prompt) {
            shown.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                // A space between date and time is turned into T, so input such as 2000-01-02
                // 03:04 parses as an ISO local date-time.
                final String value = input.getText().toString().trim().replace(' ', 'T');
                final String error = validateDateTime(prompt, value);
                if (error != null) {
                    input.setError(error);
                    return;
                }
                completeDialogPrompt(prompt, () -> prompt.confirm(value));
            });
        }
        return result;
    }

    /**
     * Text for the field hint and the help line, chosen by prompt type; any type not listed uses
     * the date-time example.
     */
    private static String dateTimeExample(int type) {
        if (type == DateTimePrompt.Type.DATE) return "2026-10-30";
        if (type == DateTimePrompt.Type.MONTH) return "2026-10";
        if (type == DateTimePrompt.Type.WEEK) return "2026-W44";
        if (type == DateTimePrompt.Type.TIME) return "09:30（可带秒）";
        return "2026-10-30T09:30（可带秒）";
    }

    /**
     * Maps a value onto one numeric axis per type so that range and step checks are plain
     * BigDecimal arithmetic: DATE in epoch days, MONTH in months since January 1970, WEEK in
     * Monday-based week ordinals, TIME in seconds of the day, and anything else in UTC epoch
     * seconds; the last two keep nanoseconds as a scale-9 fraction. Unparsable input throws.
     */
    private static BigDecimal dateTimeNumber(int type, String value) {
        if (type == DateTimePrompt.Type.DATE) {
            final LocalDate parsed = LocalDate.parse(value);
            if (parsed.getYear() < 1) throw new IllegalArgumentException("Invalid year");
            return BigDecimal.valueOf(parsed.toEpochDay());
        } else if (type == DateTimePrompt.Type.MONTH) {
            final YearMonth parsed = YearMonth.parse(value);
            if (parsed.getYear() < 1) throw new IllegalArgumentException("Invalid year");
            // Example: year 1971, month 3 gives 1 * 12 + 3 - 1 = 14.
            return BigDecimal.valueOf(
                    (parsed.getYear() - 1970L) * 12L + parsed.getMonthValue() - 1L);
        } else if (type == DateTimePrompt.Type.WEEK) {
            // Expects a year of at least four digits, then -W, then a two-digit week.
            if (!value.matches("[0-9]{4,}-W[0-9]{2}")) {
                throw new IllegalArgumentException("Invalid week");
            }
            final int year = Integer.parseInt(value.substring(0, value.indexOf('-')));
            if (year < 1) throw new IllegalArgumentException("Invalid year");
            final int week = Integer.parseInt(value.substring(value.length() - 2));
            // The 4th of January always falls in ISO week 1, so setting the week and then Monday
            // lands on the Monday of the requested week. A week past the year's last week rolls
            // into the next week-based year, and the year comparison below rejects it.
            final LocalDate parsed = LocalDate.of(year, 1, 4)
                    .with(WeekFields.ISO.weekOfWeekBasedYear(), week)
                    .with(ChronoField.DAY_OF_WEEK, 1);
            if (week < 1 || week > 53
                    || parsed.get(WeekFields.ISO.weekBasedYear()) != year) {
                throw new IllegalArgumentException("Invalid ISO week");
            }
            // Ordinal of Monday-based weeks counted from the epoch.
            return BigDecimal.valueOf(Math.floorDiv(parsed.toEpochDay() + 3, 7));
        } else if (type == DateTimePrompt.Type.TIME) {
            // Example: 08:15:30.5 gives 29730 + 0.500000000 = 29730.500000000.
            final LocalTime parsed = LocalTime.parse(value);
            return BigDecimal.valueOf(parsed.toSecondOfDay())
                    .add(BigDecimal.valueOf(parsed.getNano(), 9));
        } else {
            final LocalDateTime parsed = LocalDateTime.parse(value);
            if (parsed.getYear() < 1) throw new IllegalArgumentException("Invalid year");
            return BigDecimal.valueOf(parsed.toEpochSecond(ZoneOffset.UTC))
                    .add(BigDecimal.valueOf(parsed.getNano(), 9));
        }
    }

    /**
     * Turns an absent or unparsable bound into null, so that bound is not checked.
     */
    private static BigDecimal optionalDateTimeNumber(int type, String value) {
        try {
            return value == null || value.isEmpty() ? null : dateTimeNumber(type, value);
        } catch (RuntimeException ignored) {
            // An unparsable bound is ignored.
            return null;
        }
    }

    /**
     * Returns null when the value is acceptable, or a message to show on the field; an empty value
     * is always accepted, because it clears the input.
     */
    private static String validateDateTime(DateTimePrompt prompt, String value) {
        if (value.isEmpty()) return null;
        final BigDecimal parsed;
        try {
            parsed = dateTimeNumber(prompt.type, value);
        } catch (RuntimeException unsupported) {
            return "请按提示填写有效日期或时间";
        }
        // Bounds are parsed with the prompt's type, so a bound in another format counts as absent
        // rather than failing validation.
        final BigDecimal min = optionalDateTimeNumber(prompt.type, prompt.minValue);
        final BigDecimal max = optionalDateTimeNumber(prompt.type, prompt.maxValue);
        // A time range may cross midnight (for example 22:00 to 02:00); then only the
        // excluded middle interval is disallowed.
        if (prompt.type == DateTimePrompt.Type.TIME && min != null && max != null
                && min.compareTo(max) > 0) {
            // Example: min 22:00 (79200) and max 02:00 (7200); 03:00 (10800) is below min and
            // above max, so it is rejected, while 23:00 is not below min and passes.
            if (parsed.compareTo(min) < 0 && parsed.compareTo(max) > 0) {
                return "时间不在允许范围内";
            }
        } else if ((min != null && parsed.compareTo(min) < 0)
                || (max != null && parsed.compareTo(max) > 0)) {
            return "日期或时间不在允许范围内";
        }
        // A step of any turns off the step check.
        if ("any".equalsIgnoreCase(prompt.stepValue)) return null;

        // The default step is 60 units (one minute) for TIME and DATETIME_LOCAL, whose axis is
        // seconds, and one unit (a day, month or week) otherwise. A positive numeric stepValue
        // replaces it, and zero, negative or non-numeric text keeps the default.
        BigDecimal step = prompt.type == DateTimePrompt.Type.TIME
                || prompt.type == DateTimePrompt.Type.DATETIME_LOCAL
                ? BigDecimal.valueOf(60) : BigDecimal.ONE;
        try {
            if (prompt.stepValue != null && !prompt.stepValue.isEmpty()) {
                final BigDecimal requested = new BigDecimal(prompt.stepValue);
                if (requested.signum() > 0) step = requested;
            }
        } catch (NumberFormatException ignored) {
            // An invalid step keeps the default.
        }
        // Steps count from min when it is set, otherwise from the prompt's default value,
        // otherwise from zero on the axis.
        final BigDecimal base = min != null ? min : optionalDateTimeNumber(prompt.type,
                prompt.defaultValue);
        final BigDecimal offset = parsed.subtract(base == null ? BigDecimal.ZERO : base);
        // Example: TIME with min 08:00 (28800) and step 900; 08:15 (29700) has offset 900 and
        // remainder 0, so it passes, while 08:10 has offset 600 and is rejected.
        return offset.remainder(step).signum() == 0 ? null
                : "请按允许的时间间隔填写（" + step.toPlainString() + "）";
    }

    /**
     * Adapts one picked content Uri to the store's Source interface; name() and open() share one
     * CancellationSignal, so cancel() also interrupts a provider query or open that is still
     * running.
     */
    private static final class ContentSource implements SelectedFileStore.Source {
        private final ContentResolver resolver;
        private final Uri uri;
        private final CancellationSignal cancellation = new CancellationSignal();

        ContentSource(ContentResolver resolver, Uri uri) {
            this.resolver = resolver;
            this.uri = uri;
        }

        /**
         * Reads the provider's display name, or returns null when the cursor is missing, empty or
         * null in that column, or the query throws.
         */
        @Override public String name() {
            try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
                    null, null, null, cancellation)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException ignored) { }
            return null;
        }

        @Override public String mime() {
            return resolver.getType(uri);
        }

        /**
         * Opens the Uri read-only through an asset descriptor; if the stream cannot be created,
         * the descriptor is closed before the error is rethrown, so it is not left open.
         */
        @Override public InputStream open() throws IOException {
            final AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r",
                    cancellation);
            if (descriptor == null) throw new IOException("文件提供程序未返回文件");
            try {
                return descriptor.createInputStream();
            } catch (IOException | RuntimeException e) {
                descriptor.close();
                throw e;
            }
        }

        @Override public void cancel() {
            cancellation.cancel();
        }
    }

    /**
     * One visible line of a flattened choice list; choice is null for group headers and
     * separators, which are never selectable.
     */
    private static final class ChoiceRow {
        final String label;
        final ChoicePrompt.Choice choice;
        final boolean disabled;

        ChoiceRow(String label, ChoicePrompt.Choice choice, boolean disabled) {
            this.label = label;
            this.choice = choice;
            this.disabled = disabled;
        }
    }

    /**
     * Flattens nested groups depth-first into display rows. A group becomes a disabled header, and
     * its children are indented four more spaces and inherit the group's disabled flag; a
     * separator becomes a disabled rule line; only leaf items carry a choice.
     */
    private static void flattenChoices(ChoicePrompt.Choice[] choices, List<ChoiceRow> rows,
            String indent, boolean inheritedDisabled) {
        if (choices == null) return;
        for (ChoicePrompt.Choice choice : choices) {
            if (choice == null) continue;
            // Example: a disabled group holding an enabled item produces a disabled header and a
            // disabled item indented one level.
            final boolean disabled = inheritedDisabled || choice.disabled;
            final String label = indent + (choice.label == null ? "" : choice.label);
            if (choice.items != null) {
                rows.add(new ChoiceRow(label, null, true));
                flattenChoices(choice.items, rows, indent + "    ", disabled);
            } else if (choice.separator) {
                rows.add(new ChoiceRow("────────", null, true));
            } else {
                rows.add(new ChoiceRow(label, choice, disabled));
            }
        }
    }

    @Override
    public GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session, ChoicePrompt prompt) {
        if (!activeTrustedPage()) return GeckoResult.fromValue(prompt.dismiss());
        final GeckoResult<PromptResponse> result = beginDialogPrompt(prompt);
        displayChoices(prompt, result);
        return result;
    }

    /**
     * Builds the list dialog for a choice prompt; also called again with an updated prompt and the
     * same pending result when GeckoView changes the choices while the dialog is open.
     */
    private void displayChoices(ChoicePrompt prompt, GeckoResult<PromptResponse> result) {
        final List<ChoiceRow> rows = new ArrayList<>();
        flattenChoices(prompt.choices, rows, "", false);
        final List<String> labels = new ArrayList<>();
        // Index of the last leaf marked selected, or -1 when none is; used as the initial check in
        // single-choice mode.
        int selectedIndex = -1;
        for (int i = 0; i < rows.size(); i++) {
            final ChoiceRow row = rows.get(i);
            labels.add(row.label);
            if (row.choice != null && row.choice.selected) selectedIndex = i;
        }
        final boolean multiple = prompt.type == ChoicePrompt.Type.MULTIPLE;
        // MULTIPLE gets checkboxes, SINGLE gets radio buttons, and any other type is shown as a
        // plain menu of tappable items.
        final int layout = multiple ? android.R.layout.select_dialog_multichoice
                : prompt.type == ChoicePrompt.Type.SINGLE
                        ? android.R.layout.select_dialog_singlechoice
                        : android.R.layout.select_dialog_item;
        // The adapter disables header, separator and disabled rows, and shows them at half opacity
        // so they read as inactive.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, layout, labels) {
            @Override public boolean areAllItemsEnabled() { return false; }

            @Override public boolean isEnabled(int position) {
                return !rows.get(position).disabled;
            }

            @Override public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                view.setEnabled(isEnabled(position));
                view.setAlpha(isEnabled(position) ? 1f : 0.5f);
                return view;
            }
        };
        final String title = prompt.title == null ? "请选择" : prompt.title;
        // The message is appended to the title, because a dialog that shows a list does not show a
        // separate message.
        final String message = prompt.message == null || prompt.message.isEmpty()
                ? title : title + " — " + prompt.message;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(message)
                .setNegativeButton("取消",
                        (dialog, which) -> completeDialogPrompt(prompt, prompt::dismiss));
        // Multiple selection uses its own ListView so the result can be read from its checked
        // positions when OK is pressed.
        if (multiple) {
            final ListView list = new ListView(activity);
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            list.setAdapter(adapter);
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).choice != null && rows.get(i).choice.selected) {
                    list.setItemChecked(i, true);
                }
            }
            final LinearLayout box = new LinearLayout(activity);
            // List height is 56 dp per row, clamped to 56–380 dp: 3 rows give 168 dp and 10 rows
            // would give 560 dp, which is capped at 380.
            box.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(Math.min(380, Math.max(56, rows.size() * 56)))));
            // Only checked rows that carry a choice are sent, so headers and separators never
            // enter the answer.
            builder.setView(box).setPositiveButton("确定",
                    (dialog, which) -> completeDialogPrompt(prompt, () -> {
                final List<ChoicePrompt.Choice> selected = new ArrayList<>();
                for (int i = 0; i < rows.size(); i++) {
                    if (list.isItemChecked(i) && rows.get(i).choice != null) {
                        selected.add(rows.get(i).choice);
                    }
                }
                return prompt.confirm(selected.toArray(new ChoicePrompt.Choice[0]));
            }));
        } else if (prompt.type == ChoicePrompt.Type.SINGLE) {
            // Single and menu modes answer on the first tap of an enabled leaf; taps on other rows
            // do nothing and the dialog stays open.
            builder.setSingleChoiceItems(adapter, selectedIndex, (dialog, which) -> {
                final ChoiceRow row = rows.get(which);
                if (!row.disabled && row.choice != null) {
                    completeDialogPrompt(prompt, () -> prompt.confirm(row.choice));
                }
            });
        } else {
            builder.setAdapter(adapter, (dialog, which) -> {
                final ChoiceRow row = rows.get(which);
                if (!row.disabled && row.choice != null) {
                    completeDialogPrompt(prompt, () -> prompt.confirm(row.choice));
                }
            });
        }
        displayDialog(prompt, result, builder);
    }

    /**
     * Converts dp to pixels with the display density, rounding to the nearest pixel; at density
     * 2.625, dp(20) gives 52.5, which rounds to 53.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Every dialog prompt starts by settling any pending file or dialog prompt, so only one
     * GeckoResult is ever pending.
     */
    private GeckoResult<PromptResponse> beginDialogPrompt(BasePrompt prompt) {
        cancelFilePrompt();
        cancelDialogPrompt();
        return new GeckoResult<>();
    }

    /**
     * Records the prompt as current and shows its dialog. Cancelling the dialog dismisses the
     * prompt, and GeckoView's own dismissal cancels it; if show() throws, the prompt is answered
     * with a dismissal at once.
     */
    private void displayDialog(BasePrompt prompt, GeckoResult<PromptResponse> result,
            AlertDialog.Builder builder) {
        dialogPrompt = prompt;
        dialogResult = result;
        prompt.setDelegate(new PromptInstanceDelegate() {
            @Override public void onPromptDismiss(BasePrompt p) {
                if (dialogPrompt == p) cancelDialogPrompt();
            }

            @Override public void onPromptUpdate(BasePrompt updated) {
                // An updated choice prompt redraws the dialog with its new choices.
                if (dialogPrompt == prompt && updated instanceof ChoicePrompt
                        && dialogResult != null) {
                    // The same pending result is carried over to the redrawn dialog.
                    // clearDialogPrompt only dismisses the old dialog, which does not run its
                    // cancel listener, so the result stays open.
                    final GeckoResult<PromptResponse> updatedResult = dialogResult;
                    clearDialogPrompt();
                    displayChoices((ChoicePrompt) updated, updatedResult);
                }
            }
        });
        activeDialog = builder.create();
        activeDialog.setOnCancelListener(dialog -> completeDialogPrompt(prompt, prompt::dismiss));
        try {
            activeDialog.show();
        } catch (RuntimeException e) {
            cancelDialogPrompt();
        }
    }

    /**
     * Detaches the delegate and clears all dialog state before dismissing anything, so listeners
     * that run during dismissal see no current prompt and do nothing.
     */
    private void clearDialogPrompt() {
        final BasePrompt oldPrompt = dialogPrompt;
        if (oldPrompt != null) oldPrompt.setDelegate(null);
        final AlertDialog oldDialog = activeDialog;
        dialogPrompt = null;
        dialogResult = null;
        activeDialog = null;
        final AlertDialog oldAuxiliary = auxiliaryDialog;
        auxiliaryDialog = null;
        if (oldAuxiliary != null) {
            oldAuxiliary.dismiss();
        }
        if (oldDialog != null) oldDialog.dismiss();
    }

    /**
     * Keeps at most one picker open: any earlier picker is dismissed first, and the field is
     * cleared only if it still points at the dialog being dismissed.
     */
    private void showAuxiliaryDialog(AlertDialog dialog) {
        // Picker dialogs are only shown while a prompt dialog is open.
        if (dialogPrompt == null || !activeTrustedPage()) return;
        final AlertDialog old = auxiliaryDialog;
        if (old != null) old.dismiss();
        auxiliaryDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            if (auxiliaryDialog == dialog) auxiliaryDialog = null;
        });
        try {
            dialog.show();
        } catch (RuntimeException e) {
            if (auxiliaryDialog == dialog) auxiliaryDialog = null;
        }
    }

    /**
     * Settles the dialog prompt at most once. Callbacks from a stale or replaced dialog fail the
     * identity check and are ignored.
     */
    private void completeDialogPrompt(BasePrompt prompt, Supplier<PromptResponse> response) {
        if (dialogPrompt != prompt) return;
        final GeckoResult<PromptResponse> result = dialogResult;
        // State is cleared before the response is built, so a re-entrant cancel or dismiss during
        // completion finds nothing to complete.
        clearDialogPrompt();
        // A prompt GeckoView has already completed cannot take a new response, so the result fails
        // with a cancellation instead.
        if (prompt.isComplete()) {
            result.completeExceptionally(new CancellationException("Prompt is no longer active"));
            return;
        }
        try {
            // If the page became inactive while the dialog was open, the user's answer is replaced
            // by a dismissal.
            result.complete(activeTrustedPage() ? response.get() : prompt.dismiss());
        } catch (RuntimeException e) {
            // A response builder that throws still leaves the result completed: with a dismissal
            // when possible, otherwise with the exception.
            if (!prompt.isComplete()) result.complete(prompt.dismiss());
            else result.completeExceptionally(e);
        }
    }

    private void cancelDialogPrompt() {
        final BasePrompt prompt = dialogPrompt;
        if (prompt != null) completeDialogPrompt(prompt, prompt::dismiss);
    }

    /**
     * Returns true when the result belonged to the pending file prompt, and false for other
     * requests so the host can handle them.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != fileRequestCode || filePrompt == null) return false;
        final FilePrompt prompt = filePrompt;
        final Set<Uri> uris = new LinkedHashSet<>();
        // A cancelled picker, a null Intent or an inactive page leaves the Uri set empty, which
        // dismisses the prompt below.
        if (resultCode == Activity.RESULT_OK && activeTrustedPage() && data != null) {
            final ClipData clip = data.getClipData();
            if (clip != null) {
                // A multi-item result over the cap rejects the whole selection with a message
                // instead of truncating it; fileSelectionLimit 0 skips the check.
                if (fileSelectionLimit > 0 && clip.getItemCount() > fileSelectionLimit) {
                    failFilePrompt(prompt, "一次最多选择 " + fileSelectionLimit + " 个附件，请分批选择。");
                    return true;
                }
                // Duplicate Uris are merged by the LinkedHashSet, and non-content Uris are
                // dropped, so the set may end up smaller than the item count.
                for (int i = 0; i < clip.getItemCount(); i++) {
                    addContentUri(uris, clip.getItemAt(i).getUri());
                }
            } else {
                addContentUri(uris, data.getData());
            }
        }
        if (prompt.isComplete()) {
            cancelFilePrompt();
            return true;
        }
        if (uris.isEmpty()) {
            cancelFilePrompt();
            return true;
        }
        // The prompt stays pending while the copy runs; completeFileImport or a failure path
        // answers it later.
        prepareSelectedFiles(prompt, uris);
        return true;
    }

    /**
     * Copies the picked content into a fresh operation directory under the upload cache, shows a
     * cancellable progress dialog, and races the worker against a 90-second timeout; whichever
     * runs first answers the prompt, and the other is dropped by the prompt and operation identity
     * checks.
     */
    private void prepareSelectedFiles(FilePrompt prompt, Set<Uri> uris) {
        final SelectedFileStore.Operation operation;
        try {
            operation = new SelectedFileStore.Operation(
                    new File(activity.getCacheDir(), "selected-uploads"));
        } catch (IOException e) {
            failFilePrompt(prompt, "无法创建附件缓存，请检查手机存储空间后重试。");
            return;
        }
        // Stored before the worker starts, so that the timeout and failure callbacks can recognize
        // this operation.
        fileImport = operation;
        final List<SelectedFileStore.Source> sources = new ArrayList<>();
        for (Uri uri : uris) {
            sources.add(new ContentSource(activity.getContentResolver(), uri));
        }
        fileProgress = new AlertDialog.Builder(activity)
                .setTitle("正在准备附件")
                .setMessage("正在读取所选文件，请稍候。大视频或云端文件可能需要一些时间。")
                .setView(new ProgressBar(activity))
                .setNegativeButton("取消", (dialog, which) -> cancelFilePrompt())
                .create();
        // Both the Cancel button and back navigation cancel the whole file prompt, including the
        // copy.
        fileProgress.setOnCancelListener(dialog -> cancelFilePrompt());
        fileProgress.show();
        fileTimeout = () -> {
            if (filePrompt == prompt && fileImport == operation) {
                failFilePrompt(prompt, "读取文件超时，请先把附件保存到手机，再重新选择。");
            }
        };
        fileHandler.postDelayed(fileTimeout, 90_000);
        // prepare runs off the main thread; its result is posted back to fileHandler because
        // prompt state is only touched on the main thread.
        fileImportTask = fileWorker.submit(() -> {
            try {
                final List<File> files = operation.prepare(sources);
                fileHandler.post(() -> completeFileImport(prompt, operation, files));
            } catch (Exception e) {
                // The operation is closed on the worker thread before the main thread decides
                // whether the failure still matters.
                operation.close();
                // A failure whose message contains one particular phrase gets the storage message;
                // any other failure gets the generic read-error message.
                final String message = e.getMessage() != null && e.getMessage().contains("存储空间不足")
                        ? "手机存储空间不足，请清理空间后重新选择附件。"
                        : "无法读取所选附件，请确认文件已下载完成并重新选择。";
                fileHandler.post(() -> {
                    if (filePrompt == prompt && fileImport == operation) {
                        failFilePrompt(prompt, message);
                    }
                });
            }
        });
    }

    /**
     * Runs on the main thread after a successful copy, and sends the copies to the page only if
     * this prompt and operation are still current and the session is still open.
     */
    private void completeFileImport(FilePrompt prompt, SelectedFileStore.Operation operation,
            List<File> files) {
        // If anything went stale, the copies are discarded; the file prompt is cancelled only if
        // it is still this prompt, so a newer prompt is left alone.
        if (filePrompt != prompt || fileImport != operation || !activeTrustedPage()
                || fileSession == null || !fileSession.isOpen() || prompt.isComplete()) {
            discardImport(operation);
            if (filePrompt == prompt) cancelFilePrompt();
            return;
        }
        final GeckoResult<PromptResponse> result = fileResult;
        // Prompt state is cleared first, so the progress dialog, the timeout and the picker
        // request are gone before the page receives the files.
        clearFilePrompt();
        try {
            final Uri[] prepared = new Uri[files.size()];
            for (int i = 0; i < files.size(); i++) prepared[i] = Uri.fromFile(files.get(i));
            final PromptResponse response = prompt.type == FilePrompt.Type.SINGLE
                    ? prompt.confirm(activity, prepared[0])
                    : prompt.confirm(activity, prepared);
            // The copied files are kept until close().
            retainedUploads.add(operation);
            result.complete(response);
        } catch (RuntimeException e) {
            // On failure, the copies are discarded and the user is told; the result is still
            // completed, with a dismissal or the exception.
            discardImport(operation);
            Toast.makeText(activity, "附件准备失败，请重新选择。", Toast.LENGTH_LONG).show();
            if (!prompt.isComplete()) result.complete(prompt.dismiss());
            else result.completeExceptionally(e);
        }
    }

    /**
     * Ignored for a prompt that is no longer current, so a late timeout or worker failure cannot
     * show a message for a newer prompt.
     */
    private void failFilePrompt(FilePrompt prompt, String message) {
        if (filePrompt != prompt) return;
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        cancelFilePrompt();
    }

    /**
     * The cancel request is made at once on the calling thread; the deletion runs on the cleanup
     * executor, and is skipped after that executor has been shut down.
     */
    private void discardImport(SelectedFileStore.Operation operation) {
        operation.requestCancel();
        if (!fileCleanup.isShutdown()) fileCleanup.execute(operation::cancel);
    }

    /**
     * Only content Uris are accepted; file Uris and null entries are dropped.
     */
    private static void addContentUri(Set<Uri> uris, Uri uri) {
        if (uri != null && ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            uris.add(uri);
        }
    }

    /**
     * Resets every file-prompt field without completing the result; callers that need the result
     * completed read it beforehand.
     */
    private void clearFilePrompt() {
        if (fileTimeout != null) fileHandler.removeCallbacks(fileTimeout);
        fileTimeout = null;
        final AlertDialog dialog = fileProgress;
        fileProgress = null;
        if (dialog != null) {
            // The cancel listener is removed first, so dismissing the progress dialog does not
            // call back into cancelFilePrompt.
            dialog.setOnCancelListener(null);
            dialog.dismiss();
        }
        if (filePrompt != null) filePrompt.setDelegate(null);
        filePrompt = null;
        fileResult = null;
        fileSession = null;
        fileImport = null;
        fileImportTask = null;
        fileRequestCode = -1;
        fileSelectionLimit = 0;
    }

    /**
     * Completes the pending file prompt with a dismissal and tears down everything attached to it.
     * Does nothing when no file prompt is pending, so it may be called freely.
     */
    private void cancelFilePrompt() {
        final FilePrompt prompt = filePrompt;
        if (prompt == null) return;
        final GeckoResult<PromptResponse> result = fileResult;
        final int requestCode = fileRequestCode;
        final SelectedFileStore.Operation operation = fileImport;
        final Future<?> task = fileImportTask;
        // Fields are captured and cleared before anything else runs, so callbacks set off below
        // see no current prompt.
        clearFilePrompt();
        if (operation != null) discardImport(operation);
        // Interrupts the worker if the copy is still running; discardImport has already asked the
        // operation itself to cancel.
        if (task != null) task.cancel(true);
        try {
            // Closes a picker activity that is still open for this request code, so a late result
            // cannot arrive for a prompt that is already settled.
            activity.finishActivity(requestCode);
        } catch (RuntimeException ignored) {
            // No foreground picker is open, or the platform has already closed it.
        }
        if (!prompt.isComplete()) result.complete(prompt.dismiss());
        else result.completeExceptionally(new CancellationException("File request canceled"));
    }

    /**
     * Idempotent. Sets closed first, so everything settled afterwards is refused or dismissed.
     */
    public void close() {
        if (closed) return;
        closed = true;
        // Pending prompts and permission waiters are settled before the executors stop, so no
        // GeckoResult or callback is left unanswered.
        cancelFilePrompt();
        cancelDialogPrompt();
        finishNativePermissions();
        // shutdownNow interrupts a running copy; the cleanup executor only gets shutdown, so the
        // discards queued just below still run.
        fileWorker.shutdownNow();
        for (SelectedFileStore.Operation retained : retainedUploads) discardImport(retained);
        retainedUploads.clear();
        fileCleanup.shutdown();
    }

    /**
     * One queued caller: the full permission set it needs and exactly one of grant or reject,
     * which finishNativePermissions runs.
     */
    private static final class PermissionWaiter {
        final Set<String> permissions;
        final Runnable grant;
        final Runnable reject;

        PermissionWaiter(Set<String> permissions, Runnable grant, Runnable reject) {
            this.permissions = permissions;
            this.grant = grant;
            this.reject = reject;
        }
    }
}

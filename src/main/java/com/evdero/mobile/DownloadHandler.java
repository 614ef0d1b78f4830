/*
 * Saves the responses that a GeckoView session cannot show, for one Activity, and answers only
 * while the object is open, the activity is alive and the current URL passes MainActivity.trusted.
 * The file name comes from the response's Content-Disposition or its URL, and the system save
 * dialog asks where the file goes; the body waits unread until the host forwards the dialog's
 * result, and is then copied into the chosen document on a worker thread. Every ending is told in
 * a toast. The host must offer onActivityResult here first, and must call close() when done.
 */
package com.evdero.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.geckoview.WebResponse;

public final class DownloadHandler {
    /**
     * Request code of the save dialog, outside MediaAndFiles' 6000 to 6500 and 6811.
     */
    private static final int SAVE_REQUEST = 6900;
    /**
     * filename*=charset'language'percent-encoded-name, as RFC 6266 gives it.
     */
    private static final Pattern EXTENDED_NAME =
            Pattern.compile("(?i)filename\\*\\s*=\\s*[^';]*'[^']*'([^;]+)");
    /**
     * filename="quoted name" or filename=token; "=" right after the word keeps it from matching
     * filename*=, and \b from matching inside a longer word.
     */
    private static final Pattern PLAIN_NAME =
            Pattern.compile("(?i)\\bfilename\\s*=\\s*(?:\"([^\"]*)\"|([^;]+))");

    private final Activity activity;
    /**
     * Read on every check, so a download from a page the user has left is refused.
     */
    private final Supplier<String> currentUrl;
    /**
     * Carries the worker's outcome back to the main thread for its toast.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs one copy at a time; close() lets a copy already running finish, so a screen that is
     * recreated while it saves still saves the whole file.
     */
    private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();
    /**
     * The response waiting for the save dialog's answer, or null when none is.
     */
    private WebResponse pending;
    /**
     * Once set by close(), every later response is refused.
     */
    private boolean closed;

    public DownloadHandler(Activity activity, Supplier<String> currentUrl) {
        this.activity = activity;
        this.currentUrl = currentUrl;
    }

    /**
     * True only for a blob: URI whose origin passes MainActivity.trusted, such as
     * blob:https://workspace.example/1f0c; null and every other form give false.
     */
    static boolean ownedBlob(String uri) {
        return uri != null && uri.regionMatches(true, 0, "blob:", 0, 5)
                && MainActivity.trusted(uri.substring(5));
    }

    /**
     * Opens the save dialog for the response under a safe name; a response that cannot be taken
     * has its body closed and the user is told. A new response replaces one still waiting.
     */
    public void handle(WebResponse response) {
        if (closed || activity.isFinishing() || activity.isDestroyed()
                || !MainActivity.trusted(currentUrl.get())) {
            closeBody(response);
            Toast.makeText(activity, "无法在叮单内保存此文件，请返回叮单页面后重新下载。",
                    Toast.LENGTH_LONG).show();
            return;
        }
        final String contentType = response.headers.get("Content-Type");
        final String mime = contentType == null ? ""
                : contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        final Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime.isEmpty() ? "application/octet-stream" : mime)
                .putExtra(Intent.EXTRA_TITLE,
                        SelectedFileStore.safeName(fileName(response), contentType));
        closeBody(pending);
        pending = null;
        try {
            activity.startActivityForResult(save, SAVE_REQUEST);
            pending = response;
        } catch (ActivityNotFoundException | SecurityException e) {
            closeBody(response);
            Toast.makeText(activity, "手机上没有可保存文件的应用", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The name from Content-Disposition, filename* first, else the URL's last path segment; null
     * when neither has one, which safeName turns into its default.
     */
    private static String fileName(WebResponse response) {
        final String disposition = response.headers.get("Content-Disposition");
        if (disposition != null) {
            final Matcher extended = EXTENDED_NAME.matcher(disposition);
            if (extended.find()) return Uri.decode(extended.group(1).trim());
            final Matcher plain = PLAIN_NAME.matcher(disposition);
            if (plain.find()) return plain.group(1) != null ? plain.group(1) : plain.group(2).trim();
        }
        return Uri.parse(response.uri).getLastPathSegment();
    }

    /**
     * Returns false for other request codes so the host can pass them on. With a document Uri the
     * waiting body is copied into it off the main thread; a cancelled dialog closes the body.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SAVE_REQUEST) return false;
        final WebResponse response = pending;
        pending = null;
        if (response == null) {
            // The body went with the screen that opened the dialog, or a newer download replaced
            // it, so nothing can be written to the chosen document.
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(activity, "文件未能保存，请重新下载。", Toast.LENGTH_LONG).show();
            }
            return true;
        }
        final Uri target = data == null ? null : data.getData();
        if (closed || resultCode != Activity.RESULT_OK || target == null) {
            closeBody(response);
            Toast.makeText(activity, "已取消保存文件。", Toast.LENGTH_LONG).show();
            return true;
        }
        saveWorker.execute(() -> {
            String message = "文件已保存。";
            try (InputStream input = response.body;
                 OutputStream output = activity.getContentResolver().openOutputStream(target)) {
                if (input == null || output == null) throw new IOException("没有可写入的文件");
                final byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } catch (IOException | RuntimeException e) {
                message = "文件保存失败，请检查手机存储空间后重新下载。";
            }
            final String outcome = message;
            // The application's context, since the activity may be gone once a copy ends.
            mainHandler.post(() -> Toast.makeText(activity.getApplicationContext(), outcome,
                    Toast.LENGTH_LONG).show());
        });
        return true;
    }

    private static void closeBody(WebResponse response) {
        if (response == null || response.body == null) return;
        try {
            response.body.close();
        } catch (IOException ignored) {
            // The body is dropped either way.
        }
    }

    /**
     * Idempotent: closes a body still waiting for its dialog; a copy still running finishes.
     */
    public void close() {
        if (closed) return;
        closed = true;
        closeBody(pending);
        pending = null;
        saveWorker.shutdown();
    }
}

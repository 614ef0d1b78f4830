/*
 * Tests the download path from the engine to the saved document: a WebResponse handed to the
 * session's content delegate opens a create-document dialog, which the test reads from the shadow
 * activity and answers with receiveResult or callOnActivityResult. Body records close() and still
 * serves its bytes, so a test can tell whether a body was dropped. save registers an output stream
 * for DOCUMENT with the shadow content resolver, so the handler's openOutputStream writes into the
 * test's stream. The copy runs on the handler's worker thread and its toast is posted back, so
 * latestToast polls until a toast appears.
 */
package com.evdero.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebResponse;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadHandlerTest {
    /**
     * The document Uri with which every accepted save dialog answers; it is also the key that save
     * uses to register the destination stream.
     */
    private static final Uri DOCUMENT = Uri.parse("content://documents/document/42");

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private GeckoSession session;

    @Before
    public void launch() throws Exception {
        controller = Screen.launch();
        activity = controller.get();
        session = Screen.session(activity);
    }

    /** A body that records whether it was closed. */
    private static class Body extends ByteArrayInputStream {
        /**
         * Set by close(); the override does not call super, so the bytes stay readable and only
         * this flag shows that the body was closed.
         */
        boolean closed;

        Body(byte[] bytes) {
            super(bytes);
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    /** Hands the engine's response to the app and returns the save dialog it opened. */
    private IntentForResult download(String uri, Map<String, String> headers, Body body) {
        // Returns the dialog the handler started, or null when the response was refused and no
        // dialog was opened.
        session.getContentDelegate().onExternalResponse(session,
                new WebResponse(uri, 200, headers, body));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void save(OutputStream document, IntentForResult dialog) {
        // The stream is registered before the result is delivered, because the worker opens
        // DOCUMENT as soon as onActivityResult hands the copy over.
        shadowOf(activity.getContentResolver()).registerOutputStream(DOCUMENT, document);
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK,
                new Intent().setData(DOCUMENT));
    }

    private String toastAfterSave(OutputStream document, IntentForResult dialog)
            throws InterruptedException {
        save(document, dialog);
        return latestToast();
    }

    private static String latestToast() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, each calling Screen.idle(0) so the toast
        // posted from the worker can run; it returns null if no toast appeared by then, and
        // callers reset ShadowToast first so an older toast is not taken for the new one.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            Screen.idle(0);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void downloadIsSavedWhereTheUserChooses() throws Exception {
        byte[] bytes = "月度报表".getBytes(StandardCharsets.UTF_8);
        IntentForResult dialog = download("https://workspace.example/files/7",
                Map.of("Content-Type", "application/pdf",
                        "Content-Disposition", "attachment; filename=\"report.pdf\""),
                new Body(bytes));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
        assertTrue(dialog.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("application/pdf", dialog.intent.getType());
        // The quoted Content-Disposition name becomes the dialog's title and the Content-Type its
        // MIME type.
        assertEquals("report.pdf", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));

        ByteArrayOutputStream document = new ByteArrayOutputStream();
        assertEquals("文件已保存。", toastAfterSave(document, dialog));
        // The multibyte UTF-8 bytes arrive unchanged, byte for byte, through the handler's
        // buffered copy.
        assertArrayEquals(bytes, document.toByteArray());
    }

    @Test
    public void onlyTrustedBlobsAreOwned() {
        assertTrue(DownloadHandler.ownedBlob("blob:https://workspace.example/1f0c"));
        // The blob: prefix and the host match case-insensitively, and an explicit :443 is accepted
        // while :8443 below is not.
        assertTrue(DownloadHandler.ownedBlob("BLOB:https://WORKSPACE.example:443/1f0c"));
        assertFalse(DownloadHandler.ownedBlob(null));
        assertFalse(DownloadHandler.ownedBlob("https://workspace.example/1f0c"));
        assertFalse(DownloadHandler.ownedBlob("blob:http://workspace.example/1f0c"));
        assertFalse(DownloadHandler.ownedBlob("blob:https://workspace.example:8443/1f0c"));
        assertFalse(DownloadHandler.ownedBlob("blob:https://user@workspace.example/1f0c"));
        assertFalse(DownloadHandler.ownedBlob("blob:https://other.example/1f0c"));
        assertFalse(DownloadHandler.ownedBlob("blob:null/1f0c"));
    }

    @Test
    public void fileNameComesFromContentDispositionElseTheUrl() {
        String title = Intent.EXTRA_TITLE;
        // filename* wins although the plain filename comes first in the header; its
        // percent-encoded UTF-8 is decoded, with %20 turning into the space in the expected title.
        assertEquals("报表 1.pdf", download("https://workspace.example/x", Map.of(
                "Content-Disposition", "attachment; filename=\"plain.pdf\"; "
                        + "filename*=UTF-8''%E6%8A%A5%E8%A1%A8%201.pdf"),
                new Body(new byte[0])).intent.getStringExtra(title));
        // The lowercase header name is still found, and the colon in a:b.csv comes back as an
        // underscore in the title.
        assertEquals("a_b.csv", download("https://workspace.example/x", Map.of(
                "content-disposition", "attachment; filename=a:b.csv"),
                new Body(new byte[0])).intent.getStringExtra(title));
        // With no Content-Disposition the last path segment, invoice, is used without its query,
        // and .png is added from the content type; the type itself is cut at ";" and lowercased,
        // so "image/PNG; q=1" becomes image/png.
        IntentForResult fromUrl = download("https://workspace.example/files/invoice?id=3",
                Map.of("Content-Type", "image/PNG; q=1"), new Body(new byte[0]));
        assertEquals("invoice.png", fromUrl.intent.getStringExtra(title));
        assertEquals("image/png", fromUrl.intent.getType());
    }

    @Test
    public void cancelledRefusedAndFailedDownloadsAreTold() throws Exception {
        Body replaced = new Body(new byte[1]);
        download("https://workspace.example/a", Map.of(), replaced);
        Body cancelled = new Body(new byte[1]);
        IntentForResult dialog = download("https://workspace.example/b", Map.of(), cancelled);
        // Opening the second dialog closes the body that was still waiting for the first.
        assertTrue(replaced.closed);
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.closed);
        assertEquals("已取消保存文件。", ShadowToast.getTextOfLatestToast());

        // OutputStream's default write(byte[], int, int) calls write(int), so the first chunk the
        // worker writes throws, and the copy ends with the failure toast.
        OutputStream full = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        };
        ShadowToast.reset();
        assertEquals("文件保存失败，请检查手机存储空间后重新下载。", toastAfterSave(full,
                download("https://workspace.example/c", Map.of(), new Body(new byte[1]))));

        // finish() makes isFinishing true, so handle refuses the next response before any dialog
        // opens and closes its body.
        activity.finish();
        Body refused = new Body(new byte[1]);
        download("https://workspace.example/d", Map.of(), refused);
        assertTrue(refused.closed);
        assertEquals("无法在叮单内保存此文件，请返回叮单页面后重新下载。",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatingTheScreenNeitherCutsASaveShortNorLosesADialogSilently()
            throws Exception {
        IntentForResult orphaned = download("https://workspace.example/a", Map.of(),
                new Body(new byte[1]));
        // The recreated screen's handler has no waiting response, so a RESULT_OK for the old
        // dialog can only report that nothing was saved.
        controller.recreate();
        shadowOf(controller.get()).callOnActivityResult(orphaned.requestCode, Activity.RESULT_OK,
                new Intent().setData(DOCUMENT));
        assertEquals("文件未能保存，请重新下载。", ShadowToast.getTextOfLatestToast());

        // The next screen's copy is under way, one byte of three read, when it is recreated.
        activity = controller.get();
        session = Screen.session(activity);
        byte[] bytes = {1, 2, 3};
        CountDownLatch begun = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Body slow = new Body(bytes) {
            @Override
            public int read(byte[] buffer, int offset, int length) {
                // pos is ByteArrayInputStream's read position; the worker signals begun and spins
                // on its own thread after one byte, so recreation happens mid-copy.
                if (pos == 1) {
                    begun.countDown();
                    while (release.getCount() > 0) Thread.onSpinWait();
                }
                // Limiting each read to one byte makes the copy stop between reads, which is where
                // the pos == 1 check can hold it.
                return super.read(buffer, offset, Math.min(length, 1));
            }
        };
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        save(document, download("https://workspace.example/b", Map.of(), slow));
        assertTrue(begun.await(5, TimeUnit.SECONDS));
        ShadowToast.reset();
        controller.recreate();
        // Releasing only after recreate shows that closing the handler lets a running copy finish:
        // all three bytes arrive and the success toast follows.
        release.countDown();
        assertEquals("文件已保存。", latestToast());
        assertArrayEquals(bytes, document.toByteArray());
    }
}

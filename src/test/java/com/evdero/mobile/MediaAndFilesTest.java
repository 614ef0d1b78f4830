/*
 * Tests how the session's permission and file-prompt delegates answer the page. Media and Android
 * permission requests are answered through the Answer recorder, and the test plays the system
 * dialog by granting or denying in the shadow application and calling onRequestPermissionsResult
 * with the code of the last request. File prompts open a picker that the test answers through
 * receiveResult, with picked content served by the PickedFiles provider that the @Before method
 * registers under the authority picked. A file prompt's GeckoResult can complete after the picker
 * result is delivered, so await polls it while letting the main thread run.
 */
package com.evdero.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaSource;
import org.mozilla.geckoview.GeckoSession.PromptDelegate;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaAndFilesTest {
    /**
     * Kept as single instances so assertSame can show that the grant passes back the very source
     * the page offered.
     */
    private static final MediaSource CAMERA =
            new MediaSource(MediaSource.SOURCE_CAMERA, MediaSource.TYPE_VIDEO);
    private static final MediaSource MICROPHONE =
            new MediaSource(MediaSource.SOURCE_MICROPHONE, MediaSource.TYPE_AUDIO);

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private GeckoSession session;
    private PermissionDelegate permissions;
    private PromptDelegate prompts;

    @Before
    public void launch() throws Exception {
        controller = Screen.launch();
        activity = controller.get();
        session = Screen.session(activity);
        permissions = session.getPermissionDelegate();
        prompts = session.getPromptDelegate();
        // Registers PickedFiles under the authority picked, so the content Uris that
        // PickedFiles.uri builds resolve when the app reads a pick.
        Robolectric.setupContentProvider(PickedFiles.class, "picked");
    }

    /** Records how the app answered a permission or media request. */
    private static final class Answer implements PermissionDelegate.Callback,
            PermissionDelegate.MediaCallback {
        /**
         * Stays null until the app answers, so assertNull means the request is still waiting on
         * the native dialog.
         */
        String outcome;
        MediaSource video;
        MediaSource audio;

        @Override
        public void grant() {
            outcome = "granted";
        }

        @Override
        public void grant(MediaSource video, MediaSource audio) {
            outcome = "granted";
            this.video = video;
            this.audio = audio;
        }

        @Override
        public void reject() {
            outcome = "rejected";
        }
    }

    private Answer askMedia(MediaSource[] video, MediaSource[] audio) {
        Answer answer = new Answer();
        permissions.onMediaPermissionRequest(session, Screen.START, video, audio, answer);
        return answer;
    }

    private Answer askAndroid(String... requested) {
        Answer answer = new Answer();
        permissions.onAndroidPermissionsRequest(session, requested, answer);
        return answer;
    }

    /** The user answers the one native dialog, and the system hands the result back. */
    private void answerNativeDialog(boolean allow) {
        // Grants in the shadow application when allowing, so a later permission check agrees with
        // the results passed to onRequestPermissionsResult under the request code of the last
        // request.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (allow) shadowOf(activity.getApplication()).grantPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED
                : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(
                shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
    }

    @Test
    public void cameraIsGrantedAfterTheNativePermissionDialog() {
        Answer answer = askMedia(new MediaSource[] { CAMERA }, null);
        // No answer yet: the camera media request waits on the native dialog, which asked for
        // CAMERA alone.
        assertNull(answer.outcome);
        assertArrayEquals(new String[] { Manifest.permission.CAMERA },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        answerNativeDialog(true);

        assertEquals("granted", answer.outcome);
        assertSame(CAMERA, answer.video);
        // The grant echoes the offered camera source and passes no audio, since only video was
        // offered.
        assertNull(answer.audio);
    }

    @Test
    public void permissionQueueSharesOneDialogAndDenialSticks() {
        Answer camera = askAndroid(Manifest.permission.CAMERA);
        Object dialog = shadowOf(activity).getLastRequestedPermission();
        // While the first dialog is open, a camera media request joins it without opening another
        // dialog; the camera-plus-microphone request is rejected at once instead of waiting.
        Answer shared = askMedia(new MediaSource[] { CAMERA }, null);
        Answer wider = askMedia(new MediaSource[] { CAMERA }, new MediaSource[] { MICROPHONE });
        assertSame(dialog, shadowOf(activity).getLastRequestedPermission());
        assertEquals("rejected", wider.outcome);
        assertNull(shared.outcome);

        // Denying the dialog rejects both waiting requests, and a later camera request is rejected
        // without a new dialog, the same object still being the last requested.
        answerNativeDialog(false);

        assertEquals("rejected", camera.outcome);
        assertEquals("rejected", shared.outcome);
        assertEquals("rejected", askAndroid(Manifest.permission.CAMERA).outcome);
        assertSame(dialog, shadowOf(activity).getLastRequestedPermission());
        // Only camera and microphone, from camera and microphone sources, on the trusted page.
        assertEquals("rejected", askAndroid(Manifest.permission.ACCESS_FINE_LOCATION).outcome);
        // A microphone offered as a video source is rejected, as is any request from a page other
        // than Screen.START.
        assertEquals("rejected", askMedia(new MediaSource[] { MICROPHONE }, null).outcome);
        Answer foreign = new Answer();
        permissions.onMediaPermissionRequest(session, "https://other.example/",
                null, new MediaSource[] { MICROPHONE }, foreign);
        assertEquals("rejected", foreign.outcome);
        // With RECORD_AUDIO already held, a microphone audio request is granted straight away and
        // no dialog is needed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("granted", askMedia(null, new MediaSource[] { MICROPHONE }).outcome);
    }

    private static <T> T await(GeckoResult<T> result) throws InterruptedException {
        // Up to 500 rounds of 10 ms with Screen.idle(0); assertTrue fails the test with a clear
        // message if the result has still not completed after about five seconds.
        for (int i = 0; i < 500 && !result.isComplete(); i++) {
            Thread.sleep(10);
            Screen.idle(0);
        }
        assertTrue(result.isComplete());
        return result.getValue();
    }

    /** Opens a file prompt and hands the picker's result back to the activity. */
    private GeckoResult<PromptResponse> pick(int type, String mime, Intent picked) {
        GeckoResult<PromptResponse> result = prompts.onFilePrompt(session,
                new FilePrompt(null, type, new String[] { mime }, FilePrompt.Capture.NONE));
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // A null pick is delivered as RESULT_CANCELED with no data; the returned result is not
        // awaited here, so the callers decide when to wait.
        shadowOf(activity).receiveResult(picker.intent, picked == null ? Activity.RESULT_CANCELED
                : Activity.RESULT_OK, picked);
        return result;
    }

    private static Intent picked(String... names) {
        // The first name goes in through newRawUri and the rest as further items, so the clip
        // keeps the names in their given order.
        ClipData clip = ClipData.newRawUri(null, PickedFiles.uri(names[0]));
        for (int i = 1; i < names.length; i++) clip.addItem(new ClipData.Item(PickedFiles.uri(names[i])));
        Intent result = new Intent();
        result.setClipData(clip);
        return result;
    }

    @Test
    public void pickedPhotosAreCopiedAndGivenToThePage() throws Exception {
        PickedFiles.FILES.put("a.jpg", new byte[] { 1, 2, 3 });
        PickedFiles.FILES.put("b.jpg", new byte[] { 4 });
        GeckoResult<PromptResponse> result = prompts.onFilePrompt(session, new FilePrompt(null,
                FilePrompt.Type.MULTIPLE, new String[] { "image/*" }, FilePrompt.Capture.NONE));
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                picked("a.jpg", "b.jpg"));

        // Each picked file is copied to a local file that keeps its name and bytes, and the page
        // receives those file Uris in pick order.
        Uri[] files = (Uri[]) await(result).getValue();
        assertEquals(2, files.length);
        assertEquals("a.jpg", new File(files[0].getPath()).getName());
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(files[0].getPath()).toPath()));
        assertArrayEquals(new byte[] { 4 }, Files.readAllBytes(new File(files[1].getPath()).toPath()));

        controller.pause().stop().destroy();
        // Deletion of the copies after destroy is polled for up to about five seconds, then
        // asserted.
        for (int i = 0; i < 500 && new File(files[0].getPath()).exists(); i++) Thread.sleep(10);
        assertFalse(new File(files[0].getPath()).exists());
    }

    @Test
    public void refusedPicksAreDismissedWithAMessage() throws Exception {
        // Twenty-one names, one over the limit in the toast, so the whole pick is refused, not
        // trimmed.
        String[] names = new String[21];
        for (int i = 0; i < names.length; i++) names[i] = i + ".jpg";
        assertFalse(await(pick(FilePrompt.Type.MULTIPLE, "image/*", picked(names))).isConfirmed());
        assertEquals("一次最多选择 20 个附件，请分批选择。", ShadowToast.getTextOfLatestToast());

        assertFalse(await(pick(FilePrompt.Type.SINGLE, "application/pdf", null)).isConfirmed());

        // A Uri for a name PickedFiles does not hold cannot be read, and the prompt is dismissed
        // with that toast.
        GeckoResult<PromptResponse> unreadable = pick(FilePrompt.Type.SINGLE, "application/pdf",
                new Intent().setData(PickedFiles.uri("missing.pdf")));
        assertFalse(await(unreadable).isConfirmed());
        assertEquals("无法读取所选附件，请确认文件已下载完成并重新选择。",
                ShadowToast.getTextOfLatestToast());
        // Folders are never offered.
        assertFalse(prompts.onFilePrompt(session, new FilePrompt(null, FilePrompt.Type.FOLDER,
                null, FilePrompt.Capture.NONE)).getValue().isConfirmed());
    }
}

/*
 * Tests the screenstreaming RecordUtils the way a game drives it: register a callback, get consent
 * through RecordPermissionActivity (answered by SystemConsent), set size and path, start
 * recording, and wait for callbacks in UnityPlayer.MESSAGES. Recording runs on a thread kept in
 * the static _recorder field. Helpers therefore reach its MediaRecorder by reflection and find its
 * virtual display by name through DisplayManager. Failure cases replace prepare with one that
 * throws, and they collect any exception that escapes the recording thread.
 */
package com.im30.streetball.screenstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;

import com.im30.streetball.example.GameMessages;
import com.im30.streetball.example.SystemConsent;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class RecordUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordUtils utils = new RecordUtils();

    /** Recording state is static and outlives a test: each starts as a new game would. */
    public static void resetGame() {
        // Both bridge classes hold the same static fields, and StreamingTest and the older
        // package's test reuse this reset, so both are cleared here.
        UnityPlayer.MESSAGES.clear();
        for (Class<?> c : new Class<?>[] {RecordUtils.class, com.Im30.Streetball.RecordUtils.class}) {
            ReflectionHelpers.setStaticField(c, "UNITYCBNAME", null);
            ReflectionHelpers.setStaticField(c, "MEDIAPROJECTION", null);
            ReflectionHelpers.setStaticField(c, "ISAUTHORIZATION", false);
            // 100 × 100 is the size the tests expect before consent replaces it with the display
            // metrics.
            ReflectionHelpers.setStaticField(c, "SCREENWIDTH", 100);
            ReflectionHelpers.setStaticField(c, "SCREENHEIGHT", 100);
        }
    }

    @Before
    public void setUp() {
        resetGame();
    }

    @After
    public void tearDown() {
        // Stops after every test, even one that never started recording, so that no recording
        // carries into the next test.
        utils.stopScreenRecord();
    }

    private static Activity consent(int resultCode) {
        return SystemConsent.ask(RecordPermissionActivity.class, resultCode);
    }

    /**
     * Runs the normal path up to a started recording. It returns the shadow of the recording
     * thread's MediaRecorder so that tests can read its configuration and state.
     */
    private ShadowMediaRecorder startRecording(String path) throws InterruptedException {
        utils.unityCBName("Game", "OnRecord");
        consent(Activity.RESULT_OK);
        utils.setScreenSize(720, 1280);
        utils.setCacheVideoPath(path);
        assertTrue(utils.startScreenRecord());
        // The recording starts asynchronously, so the MediaRecorder is only read after
        // RecorderStarted has arrived.
        assertTrue(GameMessages.waitFor("RecorderStarted", 10000));
        Object recorder = ReflectionHelpers.getStaticField(RecordUtils.class, "_recorder");
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "mediaRecorder"));
    }

    /**
     * Looks for the virtual display the recorder creates, by its name. Null means no such display
     * exists, as after a stop.
     */
    private Display recorderDisplay() {
        for (Display d : app.getSystemService(DisplayManager.class).getDisplays()) {
            if (d.getName().equals("ScreenRecorder-display")) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void messagesReachTheGameOnlyAfterItRegistersACallback() {
        // Consent given before any callback is registered reaches nobody. The same consent after
        // unityCBName produces exactly one entry.
        consent(Activity.RESULT_OK);
        assertTrue(UnityPlayer.MESSAGES.isEmpty());

        assertTrue(utils.unityCBName("Game", "OnRecord"));
        consent(Activity.RESULT_OK);
        assertEquals(1, UnityPlayer.MESSAGES.size());
        // Each entry holds the object name, the method name and the message, in that order.
        assertEquals(Arrays.asList("Game", "OnRecord", "recorderAuthorization"), Arrays.asList(UnityPlayer.MESSAGES.get(0)));
    }

    @Test
    public void screenRecordingIsSupportedFromLollipop() {
        assertEquals(35, utils.getApplicationVersionInt());
        assertTrue(utils.isSupportScreen());
    }

    @Test
    public void consentStoresTheProjectionAndTellsTheGame() {
        utils.unityCBName("Game", "OnRecord");
        // The width is still resetGame's 100 until consent sets it.
        assertEquals(100, utils.getScreenWidht());
        Activity activity = consent(Activity.RESULT_OK);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels, utils.getScreenWidht());
        assertEquals(metrics.heightPixels, utils.getScreenHeight());
        assertNotNull(RecordUtils.MEDIAPROJECTION);
        assertTrue(RecordUtils.ISAUTHORIZATION);
        // Consent is the only message so far.
        assertEquals(Collections.singletonList("recorderAuthorization"), GameMessages.received());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedConsentOrPermissionClosesTheActivitySilently() {
        utils.unityCBName("Game", "OnRecord");
        Activity refused = consent(Activity.RESULT_CANCELED);
        assertTrue(refused.isFinishing());
        assertNull(RecordUtils.MEDIAPROJECTION);
        assertFalse(RecordUtils.ISAUTHORIZATION);
        assertTrue(UnityPlayer.MESSAGES.isEmpty());

        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        Activity asking = Robolectric.buildActivity(RecordPermissionActivity.class).setup().get();
        // A granted storage permission leaves the activity running, while the denied audio
        // permission below makes it finish.
        asking.onRequestPermissionsResult(102, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(asking.isFinishing());
        asking.onRequestPermissionsResult(103, new String[] {"android.permission.RECORD_AUDIO"}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(asking.isFinishing());
    }

    @Test
    public void recordsTheProjectedScreenIntoTheCacheFileUntilStopped() throws Exception {
        String path = new File(app.getCacheDir(), "record.mp4").getPath();
        ShadowMediaRecorder recorder = startRecording(path);

        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(path, recorder.getOutputPath());
        // 1024000 is the bitrate used when none is set, as in startRecording.
        assertEquals(1024000, recorder.getVideoEncodingBitRate());
        // Video comes from a surface, fed by the projection's virtual display.
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        Point size = new Point();
        recorderDisplay().getRealSize(size);
        // The virtual display takes its real size from setScreenSize(720, 1280).
        assertEquals(new Point(720, 1280), size);

        assertTrue(utils.stopScreenRecord());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // Stopping releases the recorder and removes the virtual display.
        assertNull(recorderDisplay());
    }

    /** A device's MediaRecorder fails to prepare when it cannot open the output file. */
    @Implements(MediaRecorder.class)
    public static class ShadowUnwritableRecorder extends ShadowMediaRecorder {
        /**
         * The shadow's prepare declares no IOException, so sneakyThrow throws it anyway. This
         * reproduces the checked exception a device's prepare throws when it cannot open the
         * output file.
         */
        @Implementation
        @Override
        protected void prepare() {
            RecordUtilsTest.<RuntimeException>sneakyThrow(new IOException("open failed: EACCES"));
        }
    }

    /**
     * The cast to T is erased at runtime, so any Throwable leaves unchanged. Choosing
     * RuntimeException for T spares callers a throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

    @Test
    public void recordingWithoutConsentTellsTheGameAndEndsQuietly() throws Exception {
        // Without consent, recording fails the same way as with an unwritable file.
        recordingThatCannotStartTellsTheGameAndEndsQuietly();
    }

    @Test
    @Config(shadows = ShadowUnwritableRecorder.class)
    public void recordingToAnUnwritableFileTellsTheGameAndEndsQuietly() throws Exception {
        // Consent is given first so that the failure comes from the throwing prepare, not from a
        // missing projection.
        consent(Activity.RESULT_OK);
        recordingThatCannotStartTellsTheGameAndEndsQuietly();
    }

    private void recordingThatCannotStartTellsTheGameAndEndsQuietly() throws Exception {
        // The list is synchronized because the handler runs on the recording thread, not the test
        // thread.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // An exception that escapes the recording thread is collected here instead of being lost.
        // The assertion at the end then requires that none escaped.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            utils.unityCBName("Game", "OnRecord");
            utils.setScreenSize(720, 1280);
            utils.setCacheVideoPath(new File(app.getCacheDir(), "record.mp4").getPath());
            // startScreenRecord still returns true. The failure happens later on the thread in
            // _recorder, which is joined for up to 10 s so that its message and any crash are in
            // before the checks.
            assertTrue(utils.startScreenRecord());
            ((Thread) ReflectionHelpers.getStaticField(RecordUtils.class, "_recorder")).join(10000);
        } finally {
            // The previous handler is restored even when an assertion fails, so later tests keep
            // it.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The game gets the error message only, never RecorderStarted.
        assertEquals(Collections.singletonList("录制出错"), GameMessages.received());
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void movesTheRecordedFileToTheCameraAlbum() throws Exception {
        File cache = new File(app.getCacheDir(), "record.mp4");
        utils.setCacheVideoPath(cache.getPath());
        assertEquals(cache.getPath(), utils.getCacheVideoPath());
        assertFalse(utils.isHasCacheVideo());
        // With no cache file, the move fails and the target path stays empty.
        assertFalse(utils.moveCacheVideo());
        assertEquals("", utils.getTargetPath());
        assertFalse(utils.isHasTargetVideo());

        assertTrue(cache.createNewFile());
        assertTrue(utils.isHasCacheVideo());
        assertTrue(utils.moveCacheVideo());
        String album = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera/";
        // Pattern.quote keeps characters such as dots in the album path from acting as regex
        // syntax. Only the file name must be digits plus .mp4.
        assertTrue(utils.getTargetPath(), utils.getTargetPath().matches(Pattern.quote(album) + "\\d+\\.mp4"));
        assertTrue(utils.isHasTargetVideo());
        // The move takes the cache file away.
        assertFalse(utils.isHasCacheVideo());

        assertTrue(cache.createNewFile());
        assertTrue(utils.removeCacheVideo());
        assertFalse(cache.exists());
        // Removing when the file is already gone still returns true.
        assertTrue(utils.removeCacheVideo());
    }

    @Test
    public void soundCanBeResumedAndTheMicrophoneMutedWhileRecording() throws Exception {
        // A recording is running, so mute and resume are tested during a recording.
        startRecording(new File(app.getCacheDir(), "record.mp4").getPath());
        AudioManager audio = app.getSystemService(AudioManager.class);

        utils.setMicrophoneMuteOn(app);
        assertTrue(audio.isMicrophoneMute());
        utils.setMicrophoneMuteOff(app);
        assertFalse(audio.isMicrophoneMute());

        List<String> commands = new ArrayList<>();
        // The wrapper records the command of each broadcast instead of sending it, and checks that
        // it is the music service command action.
        ContextWrapper game = new ContextWrapper(app) {
            @Override
            public void sendBroadcast(Intent intent) {
                assertEquals("com.android.music.musicservicecommand", intent.getAction());
                commands.add(intent.getStringExtra("command"));
            }
        };
        utils.resumeMusicPlay(game);
        // No music is active, so no command is sent.
        assertTrue(commands.isEmpty());
        shadowOf(audio).setIsMusicActive(true);
        utils.resumeMusicPlay(game);
        // With music active, resuming sends pause and then play.
        assertEquals(Arrays.asList("pause", "play"), commands);
    }
}

/*
 * Runs the older com.Im30.Streetball RecordUtils through the same steps a game takes: consent
 * through ScreenRecordActivity, a recording into a cache file, then a move into the camera album.
 * Each test starts from resetGame, which clears the received messages and the static state of both
 * bridges, and then registers Game.OnRecord. tearDown stops any recording so that it does not
 * carry into the next test. The recorder's configuration is read by reflection through the static
 * _recorder field and its mediaRecorder field.
 */
package com.Im30.Streetball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.im30.streetball.example.GameMessages;
import com.im30.streetball.example.SystemConsent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** The older bridge, as a game that registers through it uses it. */
@RunWith(RobolectricTestRunner.class)
public class RecordUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordUtils utils = new RecordUtils();

    @Before
    public void setUp() {
        // The reset helper in the screenstreaming test resets this class's static fields as well
        // as its own.
        com.im30.streetball.screenstreaming.RecordUtilsTest.resetGame();
        utils.unityCBName("Game", "OnRecord");
    }

    @After
    public void tearDown() {
        utils.stopScreenRecord();
    }

    private static Activity consent(int resultCode) {
        return SystemConsent.ask(ScreenRecordActivity.class, resultCode);
    }

    @Test
    public void screenRecordingIsSupportedFromLollipop() {
        // 35 is the SDK level of this Robolectric run, as getApplicationVersionInt reports it.
        assertEquals(35, utils.getApplicationVersionInt());
        assertTrue(utils.isSupportScreen());
    }

    @Test
    public void consentThenRecordingReachTheGameThatRegisteredHere() throws Exception {
        // Before consent the height is the 100 that resetGame set. After consent it is the consent
        // activity's display height.
        assertEquals(100, utils.getScreenHeight());
        Activity activity = consent(Activity.RESULT_OK);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels, utils.getScreenWidht());
        assertEquals(metrics.heightPixels, utils.getScreenHeight());
        // Consent leaves the projection and the authorization flag in static fields, and the
        // activity finishes itself.
        assertNotNull(RecordUtils.MEDIAPROJECTION);
        assertTrue(RecordUtils.ISAUTHORIZATION);
        assertTrue(activity.isFinishing());

        String path = new File(app.getCacheDir(), "old.mp4").getPath();
        utils.setScreenSize(640, 480);
        utils.setScreenRecorderBitrate(2000000);
        utils.setCacheVideoPath(path);
        // startScreenRecord returns at once. The recorder's start is reported later as the
        // RecorderStarted message, which is why the test waits for it.
        assertTrue(utils.startScreenRecord());
        assertTrue(GameMessages.waitFor("RecorderStarted", 10000));
        // Exactly two messages, in order: recorderAuthorization from consent, then
        // RecorderStarted.
        assertEquals(Arrays.asList("recorderAuthorization", "RecorderStarted"), GameMessages.received());

        Object recorder = ReflectionHelpers.getStaticField(RecordUtils.class, "_recorder");
        ShadowMediaRecorder media = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "mediaRecorder"));
        // The path, the bitrate and the first setScreenSize argument (640, the width) all reach
        // the MediaRecorder unchanged.
        assertEquals(path, media.getOutputPath());
        assertEquals(2000000, media.getVideoEncodingBitRate());
        assertEquals(640, media.getVideoWidth());
        assertTrue(utils.stopScreenRecord());
        // Stopping releases the MediaRecorder rather than only stopping it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, media.getState());
    }

    @Test
    public void refusedConsentClosesSilentlyAndRecordingThenFails() throws Exception {
        // A refused consent still finishes the activity, but it stores nothing and sends the game
        // no message.
        assertTrue(consent(Activity.RESULT_CANCELED).isFinishing());
        assertNull(RecordUtils.MEDIAPROJECTION);
        assertFalse(RecordUtils.ISAUTHORIZATION);
        assertTrue(GameMessages.received().isEmpty());

        utils.setCacheVideoPath(new File(app.getCacheDir(), "old.mp4").getPath());
        // startScreenRecord returns true even without consent. The failure only shows as the error
        // message that arrives afterwards, and it is the sole message.
        assertTrue(utils.startScreenRecord());
        assertTrue(GameMessages.waitFor("录制出错", 10000));
        assertEquals(Collections.singletonList("录制出错"), GameMessages.received());
    }

    @Test
    public void movesTheRecordedFileToTheCameraAlbum() throws Exception {
        File cache = new File(app.getCacheDir(), "old.mp4");
        utils.setCacheVideoPath(cache.getPath());
        // Moving when no cache file exists fails and leaves the target path as an empty string.
        assertFalse(utils.moveCacheVideo());
        assertEquals("", utils.getTargetPath());
        assertFalse(utils.isHasTargetVideo());

        assertTrue(cache.createNewFile());
        assertTrue(utils.isHasCacheVideo());
        assertTrue(utils.moveCacheVideo());
        File target = new File(utils.getTargetPath());
        // The target goes to DCIM/Camera under external storage, with a name made only of digits
        // plus .mp4.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"), target.getParentFile());
        assertTrue(target.getName().matches("\\d+\\.mp4"));
        assertTrue(utils.isHasTargetVideo());
        // The move removes the cache file, so it no longer counts as a cached video.
        assertFalse(utils.isHasCacheVideo());

        // The file is recreated so that removeCacheVideo has something to delete.
        assertTrue(cache.createNewFile());
        assertTrue(utils.removeCacheVideo());
        assertFalse(cache.exists());
    }
}

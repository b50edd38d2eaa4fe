/*
 * Drives RecordUtils in the order a game would. SystemConsent answers each consent dialog and
 * GameMessages waits for the callbacks. Results are printed instead of asserted, so an absent RTMP
 * server shows as "no connection" in the output rather than as a failed test.
 */
package com.im30.streetball.example;

import android.app.Activity;
import android.content.Context;

import com.im30.streetball.screenstreaming.RecordPermissionActivity;
import com.im30.streetball.screenstreaming.RecordUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Does Unity's part, and no more, under Robolectric: registers a callback, asks for consent,
 * records, moves the file, streams to -Durl (rtmp://localhost:1935/live/example when none is given)
 * and prints every message that reached the game.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordPluginExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RecordUtils utils = new RecordUtils();
        // Messages reach the game only after this registration, so it comes before any consent or
        // recording.
        utils.unityCBName("RecordManager", "OnRecordMessage");
        System.out.println("SDK " + utils.getApplicationVersionInt() + ", screen recording supported: " + utils.isSupportScreen());

        // Once consent is given, the screen size reads as the consent activity's display metrics.
        // The print below shows that size before setScreenSize replaces it with 720x1280.
        SystemConsent.ask(RecordPermissionActivity.class, Activity.RESULT_OK);
        System.out.println("screen " + utils.getScreenWidht() + "x" + utils.getScreenHeight());
        utils.setScreenSize(720, 1280);
        utils.setCacheVideoPath(new File(context.getCacheDir(), "record.mp4").getAbsolutePath());
        utils.startScreenRecord();
        // The wait's result is ignored, so recording is stopped after at most 5 s even if
        // RecorderStarted never arrives.
        GameMessages.waitFor("RecorderStarted", 5000);
        utils.stopScreenRecord();
        System.out.println("cache video " + utils.getCacheVideoPath() + " exists: " + utils.isHasCacheVideo()
                + " (Robolectric's MediaRecorder writes no file)");
        System.out.println("moved to the album: " + utils.moveCacheVideo() + ", target path: '" + utils.getTargetPath() + "'");

        SystemConsent.ask(RecordPermissionActivity.class, Activity.RESULT_OK);
        String url = System.getProperty("url", "rtmp://localhost:1935/live/example");
        utils.setRtmpParams(0, false, url);
        utils.startStreamingService(context);
        // waitFor returns false after 5 s without StreamStarted, which turns into the "no
        // connection" text instead of an exception.
        System.out.println("streaming to " + url + (GameMessages.waitFor("StreamStarted", 5000) ? ": connected" : ": no connection"));
        utils.stopScreenStreaming();

        System.out.println("messages the game received:");
        // Locks the shared list while iterating. Each entry holds the object name, the method name
        // and the message, in that order.
        synchronized (UnityPlayer.MESSAGES) {
            for (String[] m : UnityPlayer.MESSAGES) {
                System.out.println("  " + m[0] + "." + m[1] + "(\"" + m[2] + "\")");
            }
        }
    }
}

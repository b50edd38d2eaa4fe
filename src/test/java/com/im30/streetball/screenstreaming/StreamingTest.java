/*
 * Streams through RecordUtils against a plain ServerSocket bound to loopback, so each test can
 * watch the TCP connection itself as well as the StreamStarted, StreamStopped and error messages
 * in UnityPlayer.MESSAGES. Each test starts from resetGame with OnStream registered and stops
 * streaming afterwards. Refused connections are counted from log lines under the RmtpServiceThread
 * tag.
 */
package com.im30.streetball.screenstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.im30.streetball.example.GameMessages;
import com.im30.streetball.example.SystemConsent;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/** Live streaming through RecordUtils; a TCP listener on the loopback address is the RTMP server. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordUtils utils = new RecordUtils();

    @Before
    public void setUp() {
        RecordUtilsTest.resetGame();
        utils.unityCBName("Game", "OnStream");
    }

    @After
    public void tearDown() {
        utils.stopScreenStreaming();
    }

    private void consent() {
        SystemConsent.ask(RecordPermissionActivity.class, Activity.RESULT_OK);
        // Drops consent's recorderAuthorization so that the message lists compare only the
        // streaming messages.
        UnityPlayer.MESSAGES.clear();
    }

    private static String url(int port) {
        // A numeric loopback address keeps name lookup out of the connection.
        return "rtmp://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/live/game";
    }

    private static long connectFailures() {
        // Counts log lines whose text is exactly the connect-failed code name, under that tag.
        return ShadowLog.getLogsForTag("RmtpServiceThread").stream()
                .filter(l -> l.msg.equals("KSY_STREAMER_ERROR_CONNECT_FAILED")).count();
    }

    @Test
    public void streamsToTheServerUntilStopped() throws Exception {
        consent();
        // Port 0 picks a free port, and the 10 s timeout makes accept fail instead of hanging when
        // nothing connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            utils.setRtmpParams(1, true, url(server.getLocalPort()));
            assertTrue(utils.startStreamingService(app));
            try (Socket stream = server.accept()) {
                assertTrue(GameMessages.waitFor("StreamStarted", 10000));
                assertTrue(utils.stopScreenStreaming());
                // A read of -1 shows that stopping closed the connection from the streaming side.
                assertEquals(-1, stream.getInputStream().read());
            }
        }
        assertEquals(Arrays.asList("StreamStarted", "StreamStopped"), GameMessages.received());
    }

    @Test
    public void aRefusedConnectionIsTriedAgainUntilStopped() throws Exception {
        consent();
        int port;
        // Opening and then closing a server yields a port with no listener, so the first attempt
        // is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        utils.setRtmpParams(0, false, url(port));
        utils.startStreamingService(app);
        // Waits up to 10 s for the first logged failure.
        for (long end = System.currentTimeMillis() + 10000; connectFailures() < 1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // At this point exactly one failure has been logged, and the game has not been told that a
        // stream started.
        assertEquals(1, connectFailures());
        assertFalse(GameMessages.received().contains("StreamStarted"));

        // The same port now listens. Its accepted connection and the StreamStarted that follows
        // show that the refused attempt was retried.
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            server.accept().close();
            assertTrue(GameMessages.waitFor("StreamStarted", 10000));
        }
        utils.stopScreenStreaming();
        assertEquals(Arrays.asList("StreamStarted", "StreamStopped"), GameMessages.received());
    }

    @Test
    public void streamingWithoutConsentTellsTheGame() throws Exception {
        // No consent was given, so there is no projection to stream from.
        utils.setRtmpParams(0, false, url(1935));
        utils.startStreamingService(app);
        assertTrue(GameMessages.waitFor("Screen Record is not permitted, please check", 10000));
        utils.stopScreenStreaming();
        // The permission message comes first, and StreamStopped follows from the stop.
        assertEquals(Arrays.asList("Screen Record is not permitted, please check", "StreamStopped"), GameMessages.received());
    }
}

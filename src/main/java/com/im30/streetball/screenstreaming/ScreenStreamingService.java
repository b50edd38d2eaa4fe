/*
 * Streams the device screen through a KSYScreenStreamer that is built and configured in the
 * constructor and then started by running this object as a thread. Info and error callbacks log
 * the streamer's events and report start, stop and screen-record failures through
 * RecordUtils.sendToUnity. The error callback may stop the stream, or switch the video encode
 * method and stop. release() is the shared teardown: stopStream(), quit() and run() all call it,
 * and it nulls the streamer so later calls skip it.
 */
package com.im30.streetball.screenstreaming;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.util.Log;

import com.ksyun.media.diversity.screenstreamer.kit.KSYScreenStreamer;
import com.ksyun.media.streamer.logstats.StatsLogReport;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Extends Thread so that start() runs startStream() off the caller's thread, while the public stop
 * and record methods are called from outside it.
 */
public class ScreenStreamingService extends Thread {
    private Context _context;
    private boolean _isMuteAudio = false;
    private int _videoQuality = 0;
	private static final String TAG = "RmtpServiceThread";
	private static final boolean DEBUG = true;
	private static final int FRAME_RATE = 15;

	private KSYScreenStreamer mScreenStreamer;
    private boolean mRecording = false;
    private boolean mPreviewWindowShow=false;
    private boolean mIsFileRecording = false;
    private Handler mMainHandler;
    private Timer mTimer;
	private boolean mHWEncoderUnsupported;
	private boolean mSWEncoderUnsupported;
    /**
     * Set by quit() and read in run()'s finally block; an AtomicBoolean so the value set on one
     * thread is seen on the streaming thread.
     */
    private AtomicBoolean mQuit = new AtomicBoolean(false);

    private int _videoBitrate;
    private int _audioBitrate;
    private String _stream_url;
    private String mRecordPath;
    
    
    /**
     * Only open-success (case 0) has an effect beyond logging, telling Unity "StreamStarted". The
     * bandwidth cases divide msg1 by 1000 for the log, so 800000 logs as 800.
     */
    private KSYScreenStreamer.OnInfoListener mOnInfoListener = new KSYScreenStreamer.OnInfoListener() {
        @Override
        public void onInfo(int what, int msg1, int msg2) {
            switch (what) {
                case 0:
                    if (DEBUG) Log.d(TAG, "KSY_STREAMER_OPEN_STREAM_SUCCESS");
                    RecordUtils.sendToUnity("StreamStarted");
                	break;
                case 3001:
                    if (DEBUG) Log.d(TAG, "KSY_STREAMER_FRAME_SEND_SLOW " + msg1 + "ms");
                    break;
                case 3002:
                    if (DEBUG) Log.d(TAG, "BW raise to " + msg1/1000 + "kbps");
                    break;
                case 3003:
                    if (DEBUG) Log.d(TAG, "BW drop to " + msg1/1000 + "kpbs");
                    break;
                default:
                    if (DEBUG) Log.d(TAG, "OnInfo: " + what + " msg1: " + msg1 + " msg2: " + msg2);
                    break;
            }
        }
    };

    /**
     * The first switch only logs and sends user-facing messages to Unity. The second switch
     * decides whether to ignore the error, clear the recording flag, switch encoder, or stop.
     */
    private KSYScreenStreamer.OnErrorListener mOnErrorListener = new KSYScreenStreamer.OnErrorListener() {
        @Override
        public void onError(int what, int msg1, int msg2) {
            switch (what) {
                case -1004:
                    if (DEBUG) Log.d(TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED");
                    break;
                case -1003:
                    if (DEBUG) Log.d(TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN");
                    break;
                case -1008:
                    if (DEBUG) Log.d(TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED");
                    break;
                case -1011:
                    if (DEBUG) Log.d(TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN");
                    break;
                case -1009:
                    if (DEBUG) Log.d(TAG, "KSY_STREAMER_ERROR_DNS_PARSE_FAILED");
                    break;
                case -1006:
                    if (DEBUG) Log.d(TAG, "KSY_STREAMER_ERROR_CONNECT_FAILED");
                    break;
                case -1010:
                    if (DEBUG) Log.d(TAG, "KSY_STREAMER_ERROR_PUBLISH_FAILED");
                    break;
                case -1007:
                    if (DEBUG) Log.d(TAG, "KSY_STREAMER_ERROR_CONNECT_BREAKED");
                    break;
                case -2003:
                    if (DEBUG) Log.d(TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED");
                    break;
                case -2005:
                    if (DEBUG) Log.d(TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN");
                    break;
                case -2004:
                    if (DEBUG) Log.d(TAG, "KSY_STREAMER_ERROR_AV_ASYNC " + msg1 + "ms");
                    break;
                case -2007:
                    if (DEBUG) Log.d(TAG, "KSY_STREAMER_SCREEN_RECORD_UNSUPPORTED");
					RecordUtils.sendToUnity("Your Android System doesn't support Screen Record");
                	break;
                case -2008:
                    if (DEBUG) Log.d(TAG, "KSY_STREAMER_SCREEN_RECORD_PERMISSION_DENIED");
					RecordUtils.sendToUnity("Screen Record is not permitted, please check");
                	break;
                default:
                    if (DEBUG) Log.d(TAG, "what=" + what + " msg1=" + msg1 + " msg2=" + msg2);
                    break;
            }

            // Codes listed with an empty break leave the stream running, and -2005 and -2003 are
            // only logged above.
            switch (what){
                // errors that need no further action
                case -4003:
                case -4002:
                case -4001:
                case -4000:
                case -2005:
                case -2003:
                    break;
				// Screen-record-unsupported clears mRecording but does not call stopStream(), so
				// the streamer stays allocated.
				case -2007:
					mRecording = false;
					break;
                // video encoder errors: pick another encode method and stop
                case -1004:
                case -1003:
                    // The encode method is switched before stopStream(). Stopping first would run
                    // release(), which sets mScreenStreamer to null, and handleEncodeError() would
                    // then have no streamer to read.
                    handleEncodeError();
                	stopStream();
                    break;
                default:
                    // Auto-restart is turned on in prepareStreamer, so with that setting unchanged
                    // this branch only clears mRecording and lets the streamer reconnect itself.
                    if (mScreenStreamer.getEnableAutoRestart()){
                        mRecording = false;
                    } else {
                    	stopStream();
                    }
                    break;
            }
        }
    };

    private StatsLogReport.OnLogEventListener mOnLogEventListener = new StatsLogReport.OnLogEventListener(){
        @Override
        public void onLogEvent(StringBuilder singleLogContent) {
            Log.i(TAG, "***onLogEvent : "+singleLogContent.toString());
        }
    };

    /**
     * Each bitrate is stored divided by 1024 with integer division, so 65536 becomes 64 and any
     * value below 1024 becomes 0. The streamer is created and configured immediately, so the
     * object is ready to start when the constructor returns.
     */
    public ScreenStreamingService(Context activity, String stream_url, int videoBitrate, int audioBitrate, String recordPath, MediaProjection data, int videoQuality, boolean isMuteAudio){
        _stream_url = stream_url;
        _videoBitrate = videoBitrate / 1024;
        _audioBitrate = audioBitrate / 1024;
        mRecordPath = recordPath;
        _videoQuality = videoQuality;
        _isMuteAudio = isMuteAudio;
        prepareStreamer(activity, data);
    }

    /**
     * Starts with encode method 3 (software), which handleEncodeError() takes as its starting
     * point. The three listeners are registered last, after all settings are applied.
     */
    private void prepareStreamer(Context context, MediaProjection data){
        mScreenStreamer = new KSYScreenStreamer(context, data);
        mScreenStreamer.setUrl(_stream_url);
        mScreenStreamer.setTargetFps(FRAME_RATE);
        mScreenStreamer.setVideoKBitrate(600, 800, 400);
        mScreenStreamer.setAudioSampleRate(44100);
        mScreenStreamer.setAudioKBitrate(48);
        mScreenStreamer.setTargetResolution(_videoQuality);
        // 3 = software encoding
        mScreenStreamer.setEncodeMethod(3);
        mScreenStreamer.setVideoCodecId(1);
        mScreenStreamer.setVideoEncodeScene(0);
        mScreenStreamer.setVideoEncodeProfile(3);
        mScreenStreamer.setIsLandspace(true);
        mScreenStreamer.setEnableAutoRestart(true, 3000);
        mScreenStreamer.setMuteAudio(_isMuteAudio);
        mScreenStreamer.setOnInfoListener(mOnInfoListener);
        mScreenStreamer.setOnErrorListener(mOnErrorListener);
        mScreenStreamer.setOnLogEventListener(mOnLogEventListener);
    }

    /**
     * Releases the streamer before raising the quit flag, so run()'s finally block may release
     * again; release() checks for null, so the second call does nothing.
     */
    public final void quit() {
        release();
        mQuit.set(true);
    }

    @Override
	public void run() {
        try {
        	startStream();
        } finally {
            if (mQuit.get()) {
                release();
            }
        }
    }

    /**
     * Does nothing if release() has already run, so calling this after stopStream() cannot restart
     * the stream.
     */
    public void startStream() {
        Log.v(TAG,"start streaming ...");
        if(mScreenStreamer!=null){
        	mScreenStreamer.startStream();
        	mRecording = true;
        }
    }

    /**
     * Unlike startStream(), there is no null check, so this must be called before the streamer is
     * released.
     */
    public void startRecord(String dstPath) {
        mScreenStreamer.startRecord(dstPath);
        mIsFileRecording = true;
    }

    /**
     * Same precondition as startRecord: the streamer must not yet have been released.
     */
    public void stopRecord() {
        mScreenStreamer.stopRecord();
        mIsFileRecording = false;
    }

    /**
     * Stops and then releases the streamer, so this object cannot be restarted afterwards.
     * "StreamStopped" is sent only when a streamer existed.
     */
    public void stopStream() {
        Log.v(TAG,"quit streaming ...");
        if(mScreenStreamer!=null){
        	mScreenStreamer.stopStream();
        	mRecording = false;
        	release();
            RecordUtils.sendToUnity("StreamStopped");
        }
    }

    /**
     * Synchronized so that concurrent calls from quit(), stopStream() and the streaming thread
     * release the streamer once. Any caller blocks about one second while the lock is held.
     */
    public synchronized void release() {
        if(mScreenStreamer!=null){
        	try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	Log.v(TAG,"release streaming ...");
        	// The log listener is cleared before release so no further log events reach this
        	// object.
        	mScreenStreamer.setOnLogEventListener(null);
        	mScreenStreamer.release();
        	// Nulling the field is what makes later calls to release(), startStream() and
        	// stopStream() skip their bodies.
        	mScreenStreamer = null;
        }
    }

    // encode methods: 1 = software compat, 2 = hardware, 3 = software
    private void handleEncodeError() {
        // Trace from the initial method 3: the first error sets mSWEncoderUnsupported and switches
        // to 2. A second error at 2 sets mHWEncoderUnsupported and, since software is already
        // flagged, switches to 1. A third error at 1 matches neither branch and changes nothing.
        int curVideoEncodeMethod = mScreenStreamer.getVideoEncodeMethod();
        if (curVideoEncodeMethod == 2){
            mHWEncoderUnsupported = true;
            if (mSWEncoderUnsupported){
                mScreenStreamer.setEncodeMethod(1);
                Log.e(TAG, "Got HW encoder error, switch to SOFTWARE_COMPAT mode");
            }
            else {
                mScreenStreamer.setEncodeMethod(3);
                Log.e(TAG, "Got HW encoder error, switch to SOFTWARE mode");
            }
        }
        else if (curVideoEncodeMethod == 3){
            mSWEncoderUnsupported = true;
            if (mHWEncoderUnsupported){
                Log.e(TAG, "Got SW encoder error, can not streamer");
            }
            else {
                mScreenStreamer.setEncodeMethod(2);
                Log.e(TAG, "Got SW encoder error, switch to HARDWARE mode");
            }
        }
    }
    /**
     * Applies the mute flag to the live streamer. It must be called before release(), since
     * mScreenStreamer is not checked for null.
     */
    private void muteAudio(boolean isChecked) {
        mScreenStreamer.setMuteAudio(isChecked);
    }
}

/*
 * Records the screen captured by a MediaProjection into a file, running its setup on its own
 * thread. The constructor stores the size, bitrate, dpi, projection and output path and creates a
 * MediaRecorder. Starting the thread configures and prepares the recorder, mirrors the screen into
 * the recorder's surface through a virtual display, starts recording and tells Unity. quit() stops
 * and releases everything from the caller's thread. Two helpers adjust device audio: one pauses
 * and replays music, the other mutes or unmutes the microphone.
 */
package com.im30.streetball.screenstreaming;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenRecord extends Thread {
    private static final String TAG = "ScreenRecorder";
    private static final String MIME_TYPE = "video/avc";
    private static final int TIMEOUT_US = 10000;

    private int mWidth;
    private int mHeight;
    private int mBitRate;
    private int mDpi;
    private String mDstPath;
    private MediaProjection mMediaProjection;
    private MediaCodec mEncoder;
    private Surface mSurface;
    private MediaMuxer mMuxer;
    private boolean mMuxerStarted = false;
    private int mVideoTrackIndex = -1;
    private AtomicBoolean mQuit = new AtomicBoolean(false);
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private VirtualDisplay mVirtualDisplay;
    private static final int FRAME_RATE = 30; // 30 fps
    private static final int IFRAME_INTERVAL = 10; // 10 seconds between I-frames
    private MediaRecorder mediaRecorder;

    public ScreenRecord(MediaProjection mediaProjection) {
        // Defaults: 640x480, 2,000,000 bits per second, dpi 1, writing test.mp4 at the external
        // storage root.
        this(640 , 480 , 2000000, 1, mediaProjection, Environment.getExternalStorageDirectory().getAbsolutePath() + "/test.mp4");
    }

    public ScreenRecord(int width, int height, int bitrate, int dpi, MediaProjection mp, String dstPath) {
        // Names the thread "ScreenRecorder".
        super(TAG);
        mWidth = width;
        mHeight = height;
        mBitRate = bitrate;
        mDpi = dpi;
        mMediaProjection = mp;
        mDstPath = dstPath;
        mediaRecorder = new MediaRecorder();
    }

    /**
     * Order matters: the recorder is stopped before release() frees it along with the display and
     * projection, and the flag is set last.
     */
    public final void quit() {
        stopRecord();
        release();
        mQuit.set(true);
    }

    @Override
    public void run() {
        try {
            startRecord();
        } finally {
            // Teardown happens here only if quit() had already set the flag when startRecord
            // returned; otherwise the recording keeps running after run() ends, until quit() is
            // called.
            if(mQuit.get()){
                stopRecord();
                release();
            }
        }
    }

    public void startRecord() {
        if (mMediaProjection == null) {
            RecordUtils.sendToUnity("录制出错");
            return;
        }
        
        // initRecorder has already notified Unity of the failure.
        if (!initRecorder()) {
            return;
        }
        // The recorder's surface exists only after prepare(), and the display must feed it before
        // start(), so this call sits between the two.
        createVirtualDisplay();
        mediaRecorder.start();

        RecordUtils.sendToUnity("RecorderStarted");
        Log.v("ScreenRecorder", "Screen Recording Started");
    }

    public void resumeMusicPlay(Context context) {
        AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Only when music is playing are a pause command and then a play command broadcast to the
        // music service.
        if(mAudioManager.isMusicActive()) {
            Log.v("ScreenRecorder", "Music is active");
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            context.sendBroadcast(i);
            Log.v("ScreenRecorder", "send command to pause music");
            i.putExtra("command", "play");
            context.sendBroadcast(i);
            Log.v("ScreenRecorder", "send command to play music");
        }
    }

    public void setMicrophoneMute(Context context, boolean on) {
        AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        Log.v("ScreenRecorder", "setMicrophoneMute: " + on);
        // Unmutes only when the mic is muted and on is false, and mutes whenever on is true; an
        // unmuted mic with on false is left unchanged.
        if(mAudioManager.isMicrophoneMute() && !on) {
            Log.v("ScreenRecorder", "Microphone Muted, turn it on now");
            mAudioManager.setMicrophoneMute(false);
        }else if(on) {
            Log.v("ScreenRecorder", "Microphone NOT muted, mute it now");
            mAudioManager.setMicrophoneMute(true);
        }
    }

    @SuppressLint("WrongConstant")
    public boolean stopRecord(){
        // stop() then reset() returns the recorder to its initial state; release() then frees it
        // when quit() ends the recording.
        mediaRecorder.stop();
        // stop() and then reset() return the recorder to its idle state.
        mediaRecorder.reset();
        Log.v("ScreenRecorder", "Screen Recording Stopped");
        
        return true;
    }

    private void createVirtualDisplay() {
        Log.v("ScreenRecorder", "createVirtualDisplay");
        // Registers an empty callback before creating the virtual display.
        mMediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
        // Mirrors the screen at mWidth x mHeight and mDpi directly into the recorder's input
        // surface.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenRecorder-display", mWidth, mHeight, mDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
      }

    private boolean initRecorder() {
        Log.v("ScreenRecorder", "initRecorder");
        if (null == mediaRecorder) {
            mediaRecorder = new MediaRecorder();
        }
        // MediaRecorder requires this order: sources first, then the output format, then the
        // encoders, output file and size.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(mDstPath);
        mediaRecorder.setVideoSize(mWidth, mHeight);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        //设置录制的视频编码比特率
        mediaRecorder.setVideoEncodingBitRate(mBitRate);
        //设置录制的视频帧率
        mediaRecorder.setVideoFrameRate(FRAME_RATE);
        try {
            // On failure Unity receives the same error message as for a missing projection, and
            // startRecord returns without recording.
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            RecordUtils.sendToUnity("录制出错");
            return false;
        }
        return true;
    }                                       

    private void release() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }
        if (mMediaProjection != null) {
            // This stops the same projection object that RecordUtils.MEDIAPROJECTION holds.
            mMediaProjection.stop();
        }
        if (mMuxer != null) {
            mMuxer.stop();
            mMuxer.release();
            mMuxer = null;
        }
        mediaRecorder.release();
    }   
}

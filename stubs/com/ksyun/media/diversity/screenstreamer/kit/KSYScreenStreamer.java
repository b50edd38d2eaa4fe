/*
 * Connects the rtmp URL over TCP on a worker thread and reports the outcome through the listeners.
 * The URL, auto restart, the listeners and the projection are the only settings this stub reads;
 * it stores the others without use, where the kit would configure its encoder with them.
 */
package com.ksyun.media.diversity.screenstreamer.kit;

import android.content.Context;
import android.media.projection.MediaProjection;

import com.ksyun.media.streamer.logstats.StatsLogReport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;

/**
 * Stand-in for the KSY screen streaming kit, which no registry serves. It encodes no video, but it
 * opens the stream's connection for real: TCP to the host and port of the rtmp URL (1935 when the
 * URL names none), reported through the listeners with the kit's codes, and tried again after the
 * restart delay while auto restart is on. Any TCP listener stands in for the RTMP server.
 */
public class KSYScreenStreamer {
    public interface OnInfoListener {
        void onInfo(int what, int msg1, int msg2);
    }

    public interface OnErrorListener {
        void onError(int what, int msg1, int msg2);
    }

    private static final int INFO_OPEN_STREAM_SUCCESS = 0;
    private static final int ERROR_CONNECT_FAILED = -1006;
    private static final int ERROR_DNS_PARSE_FAILED = -1009;
    private static final int ERROR_PERMISSION_DENIED = -2008;
    private static final int DEFAULT_PORT = 1935;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final MediaProjection mProjection;
    private String mUrl;
    private int mTargetFps;
    private int mInitVideoKBitrate, mMaxVideoKBitrate, mMinVideoKBitrate;
    private int mAudioSampleRate;
    private int mAudioKBitrate;
    private int mTargetResolution;
    private int mEncodeMethod;
    private int mVideoCodecId;
    private int mVideoEncodeScene;
    private int mVideoEncodeProfile;
    private boolean mIsLandscape;
    private boolean mAutoRestart;
    private int mAutoRestartInterval;
    private boolean mMuteAudio;
    private OnInfoListener mOnInfoListener;
    private OnErrorListener mOnErrorListener;
    private StatsLogReport.OnLogEventListener mOnLogEventListener;

    private volatile boolean mStreaming;
    private volatile boolean mReleased;
    private Thread mWorker;
    private Socket mSocket;

    public KSYScreenStreamer(Context context, MediaProjection projection) {
        mProjection = projection;
    }

    public void setUrl(String url) { mUrl = url; }
    public void setTargetFps(int fps) { mTargetFps = fps; }
    public void setVideoKBitrate(int init, int max, int min) {
        mInitVideoKBitrate = init;
        mMaxVideoKBitrate = max;
        mMinVideoKBitrate = min;
    }
    public void setAudioSampleRate(int sampleRate) { mAudioSampleRate = sampleRate; }
    public void setAudioKBitrate(int kBitrate) { mAudioKBitrate = kBitrate; }
    public void setTargetResolution(int resolution) { mTargetResolution = resolution; }
    public void setEncodeMethod(int method) { mEncodeMethod = method; }
    public int getVideoEncodeMethod() { return mEncodeMethod; }
    public void setVideoCodecId(int codecId) { mVideoCodecId = codecId; }
    public void setVideoEncodeScene(int scene) { mVideoEncodeScene = scene; }
    public void setVideoEncodeProfile(int profile) { mVideoEncodeProfile = profile; }
    public void setIsLandspace(boolean isLandscape) { mIsLandscape = isLandscape; }
    public void setEnableAutoRestart(boolean enable, int interval) {
        mAutoRestart = enable;
        mAutoRestartInterval = interval;
    }
    public boolean getEnableAutoRestart() { return mAutoRestart; }
    public void setMuteAudio(boolean mute) { mMuteAudio = mute; }
    public void setOnInfoListener(OnInfoListener listener) { mOnInfoListener = listener; }
    public void setOnErrorListener(OnErrorListener listener) { mOnErrorListener = listener; }
    public void setOnLogEventListener(StatsLogReport.OnLogEventListener listener) { mOnLogEventListener = listener; }

    /**
     * Writes nothing in this stub, unlike the kit, whose startRecord saves the stream into a local
     * file at the given path.
     */
    public void startRecord(String path) {
    }

    public void stopRecord() {
    }

    public synchronized void startStream() {
        if (mReleased || mStreaming) {
            return;
        }
        if (mProjection == null) {
            reportError(ERROR_PERMISSION_DENIED);
            return;
        }
        mStreaming = true;
        mWorker = new Thread(this::connect, "KSYScreenStreamer");
        mWorker.start();
    }

    public void stopStream() {
        Thread worker;
        synchronized (this) {
            mStreaming = false;
            closeSocket();
            worker = mWorker;
            mWorker = null;
        }
        if (worker != null && worker != Thread.currentThread()) {
            worker.interrupt();
        }
    }

    public void release() {
        mReleased = true;
        stopStream();
        mOnInfoListener = null;
        mOnErrorListener = null;
        mOnLogEventListener = null;
    }

    private void connect() {
        while (mStreaming) {
            Socket socket = new Socket();
            int error;
            try {
                synchronized (this) {
                    if (!mStreaming) {
                        return;
                    }
                    mSocket = socket;
                }
                URI uri = URI.create(mUrl == null ? "" : mUrl);
                if (uri.getHost() == null) {
                    throw new UnknownHostException(mUrl);
                }
                int port = uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort();
                socket.connect(new InetSocketAddress(InetAddress.getByName(uri.getHost()), port), CONNECT_TIMEOUT_MS);
                OnInfoListener listener = mOnInfoListener;
                if (mStreaming && listener != null) {
                    listener.onInfo(INFO_OPEN_STREAM_SUCCESS, 0, 0);
                }
                return;
            } catch (UnknownHostException | IllegalArgumentException e) {
                error = ERROR_DNS_PARSE_FAILED;
            } catch (IOException e) {
                error = ERROR_CONNECT_FAILED;
            }
            synchronized (this) {
                closeSocket();
            }
            if (!mStreaming) {
                return;
            }
            reportError(error);
            if (!mAutoRestart) {
                mStreaming = false;
                return;
            }
            try {
                Thread.sleep(mAutoRestartInterval);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void reportError(int what) {
        OnErrorListener listener = mOnErrorListener;
        if (listener != null) {
            listener.onError(what, 0, 0);
        }
    }

    private void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
                // already closed
            }
            mSocket = null;
        }
    }
}

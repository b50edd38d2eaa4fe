/*
 * Bridges Unity calls to screen recording and streaming. The projection, active recorder,
 * streaming service, Unity callback target and sizes live in static fields shared by every
 * instance, while the bitrate, file paths and stream settings belong to each instance. A caller
 * sets the Unity target, the recording size and a cache path; startScreenRecord then runs a
 * ScreenRecord thread writing to that path, and stopScreenRecord quits it. moveCacheVideo renames
 * the cache file into the camera folder and remembers the new path for getTargetPath. Streaming
 * follows the same replace-then-start pattern with ScreenStreamingService, using values from
 * setRtmpParams.
 */
package com.im30.streetball.screenstreaming;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Date;

public class RecordUtils {
    /**
     * Set by RecordPermissionActivity after consent; null until then, in which case ScreenRecord
     * reports an error to Unity instead of recording.
     */
    public static MediaProjection MEDIAPROJECTION;
    private static ScreenRecord _recorder;
    private static ScreenStreamingService _streamingService;
    private static String UNITYCBNAME;
    private static String UNITYFUNCNAME;
    public static boolean ISAUTHORIZATION = false;
    /**
     * Placeholder display size until RecordPermissionActivity overwrites both values with the real
     * display metrics.
     */
    public static int SCREENWIDTH = 100;
    public static int SCREENHEIGHT = 100;

    /**
     * Recording size set through setScreenSize, separate from the display size above; both are
     * zero until set.
     */
    public static int WIDTH;
    public static int HEIGHT;
    public static long TESTTIME = 0;
    /**
     * -1 marks "not set"; startScreenRecord replaces it with 1,024,000 bits per second.
     */
    private int _bitrate = -1;
    private String _videoCachePath = "";
    private String _videoTargetPath = "";
    private int _videoQuality = 0;
    private boolean _isMuteAudio = false;
    private String _streamUrl = "";
    public RecordUtils() {
    }

    public boolean unityCBName(String cbName, String cbFuncName) {
        UNITYCBNAME = cbName;
        UNITYFUNCNAME = cbFuncName;
        return true;
    }

    public static void sendToUnity(String message) {
        // Messages are dropped until unityCBName has named a target object.
        if(UNITYCBNAME == null || UNITYCBNAME == "") {
            return;
        }
        UnityPlayer.UnitySendMessage(UNITYCBNAME, UNITYFUNCNAME, message);
    }

    public int getApplicationVersionInt() {
        return Build.VERSION.SDK_INT;
    }

    public boolean isSupportScreen() {
        // LOLLIPOP is API level 21, the first level that offers MediaProjection.
        int miniVersion = Build.VERSION_CODES.LOLLIPOP;//5.0MediaProjection
        return getApplicationVersionInt() >= miniVersion ? true : false;
    }

    public boolean setScreenSize(int wid, int height){
        WIDTH = wid;
        HEIGHT = height;
        return true;
    }

    public void setScreenRecorderBitrate(int bitrate){
        _bitrate = bitrate;
    }

    public int getScreenWidht(){
        return SCREENWIDTH;
    }

    public int getScreenHeight(){
        return SCREENHEIGHT;
    }

    public boolean setCacheVideoPath(String filePath){
        _videoCachePath = filePath;
        return true;
    }

    public String getCacheVideoPath(){
        return _videoCachePath;
    }

    public boolean isHasCacheVideo(){
        File file = new File(_videoCachePath);
        return  (file.exists())&&(file.isFile())?true:false;
    }

    public boolean isHasTargetVideo(){
        if(_videoTargetPath == null ||_videoTargetPath == ""){return false;}

        File file = new File(_videoTargetPath);
        return  (file.exists())&&(file.isFile())?true:false;
    }

    public boolean removeCacheVideo(){
        File file = new File(_videoCachePath);
        if (file.exists()&&file.isFile()) {
            file.delete();
        }
        return true;
    }

    public boolean moveCacheVideo(){
            // Destination folder: DCIM/Camera under the external storage root, created by moveFile
            // if it is missing.
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera";
            return  moveFile(_videoCachePath, filePath);
    }

    private boolean moveFile(String startPath, String targetPath){
        File startFile = new File(startPath);
        boolean result = false;
        if (startFile.exists()&&startFile.isFile()) {
            File targetFile = new File(targetPath);
            if (!targetFile.exists()) {
                targetFile.mkdirs();
            }
            // The new file name is the current time in milliseconds with ".mp4" appended, so
            // successive moves do not collide.
            _videoTargetPath = targetFile.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".mp4";
            // renameTo fails across file systems; in that case the result is false, the cache
            // file stays where it is and no target path is kept.
            result = startFile.renameTo(new File(_videoTargetPath));
            if (!result) { _videoTargetPath = ""; }
        }
        return result;
    }

    public String getTargetPath(){
        return (_videoTargetPath!=null&& _videoTargetPath!="")? _videoTargetPath : "";
    }

    public boolean startScreenRecord() {
        boolean r = true;

        // A running recorder is quit first, so at most one ScreenRecord is active at a time.
        if(_recorder != null) {
            _recorder.quit();
            _recorder = null;
        }

        if(_videoCachePath == null) {
            r = false;
        } else {
            _videoTargetPath = "";
            // 1024 * 1000 = 1,024,000 bits per second; a bitrate set earlier is kept.
            if(_bitrate == -1){_bitrate = 1024 * 1000;}
            // Uses the size from setScreenSize, a dpi of 1 and the shared projection; the target
            // path is cleared above so getTargetPath reports nothing until the next move.
            _recorder = new ScreenRecord(WIDTH, HEIGHT, _bitrate, 1, MEDIAPROJECTION, _videoCachePath);
            // Starting the thread runs ScreenRecord.run, which configures and starts the recorder
            // off the caller's thread.
            _recorder.start();
        }

        return r;
    }

      public boolean startStreamingService(Context context) {
         // An existing service is released before a new one replaces it.
         if(_streamingService != null) {
             _streamingService.release();
             _streamingService = null;
         }

        // 48 * 1024 = 49,152 bits per second for audio; the video bitrate passed is still -1 if
        // setScreenRecorderBitrate was never called.
        int audioBitrate = 48 * 1024;
        _streamingService = new ScreenStreamingService(context, _streamUrl, _bitrate, audioBitrate, _videoCachePath, MEDIAPROJECTION, _videoQuality, _isMuteAudio);
        if(_streamingService != null) {
            _streamingService.start();
        }
        return true;
    }
    

    public boolean stopScreenStreaming() {
        if(_streamingService != null) {
            _streamingService.stopStream();
            _streamingService = null;
        }
        return true;
    }

    public boolean stopScreenRecord(){
        // Keeps the stop moment, in epoch milliseconds, in the public static TESTTIME.
        TESTTIME = (new Date()).getTime();

        if(_recorder != null) {
            _recorder.quit();
            _recorder = null;
        }
        return true;
    }

    public void resumeMusicPlay(Context context) {
        // Audio helpers act only while a recorder exists; otherwise they do nothing.
        if(_recorder != null) {
            _recorder.resumeMusicPlay(context);
        }
    }

    public void setMicrophoneMuteOn(Context context) {
        if(_recorder != null) {
            _recorder.setMicrophoneMute(context, true);
        }
    }

    public void setMicrophoneMuteOff(Context context) {
        if(_recorder != null) {
            _recorder.setMicrophoneMute(context, false);
        }
    }

    /**
     * Stored only; they take effect at the next startStreamingService call.
     */
    public void setRtmpParams(int videoQuality, boolean isMuteAudio, String streamUrl){
        _videoQuality = videoQuality;
        _isMuteAudio = isMuteAudio;
        _streamUrl = streamUrl;
    }

}

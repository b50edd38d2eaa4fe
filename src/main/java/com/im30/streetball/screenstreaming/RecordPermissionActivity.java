/*
 * Transparent activity that collects the user's screen-capture consent. On creation it records the
 * display size in RecordUtils and starts the system capture dialog. When that dialog returns
 * approval, the resulting MediaProjection and an authorised flag go into RecordUtils statics, and
 * Unity is notified with "recorderAuthorization". The activity then finishes. A denied storage or
 * audio permission result also closes it.
 */
package com.im30.streetball.screenstreaming;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

public class RecordPermissionActivity extends Activity{

    private MediaProjectionManager mMediaProjectionManager;
    private static final int RECORD_REQUEST_CODE = 101;
    private static final int STORAGE_REQUEST_CODE = 102;
    private static final int AUDIO_REQUEST_CODE  = 103;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setVisible(true);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // These statics back RecordUtils.getScreenWidht and getScreenHeight; until this runs they
        // hold their default of 100.
        RecordUtils.SCREENWIDTH = metrics.widthPixels;
        RecordUtils.SCREENHEIGHT = metrics.heightPixels;

        mMediaProjectionManager = (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
       Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, RECORD_REQUEST_CODE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled dialog or any other request code skips straight to finish().
        if (requestCode == RECORD_REQUEST_CODE && resultCode == RESULT_OK) {
            MediaProjection mp = mMediaProjectionManager.getMediaProjection(resultCode, data);
            // Returning here leaves the activity open without storing anything or notifying Unity.
            if (mp == null) {
                return;
            }

            // The projection stored here is passed to every later ScreenRecord and
            // ScreenStreamingService.
            RecordUtils.MEDIAPROJECTION = mp;
            RecordUtils.ISAUTHORIZATION = true;
            RecordUtils.sendToUnity("recorderAuthorization");
            Log.v("ScreenRecorder", "sendToUnity recorderAuthorization");
        }

        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != STORAGE_REQUEST_CODE&&requestCode!=AUDIO_REQUEST_CODE) {
            return;
        }

        try {
            // An empty grant array throws here, and the catch below logs it; only the first
            // permission's result is checked.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.v("ScreenRecorder", "permission not granted: " + grantResults[0]);
                finish();
            }
        } catch (Exception ex) {
            Log.e("ScreenRecorder", "exception: " + ex);
        }
    }
}

/*
 * Asks for screen-capture permission as soon as it is created, after first storing the display
 * size in RecordUtils. When the system returns the user's answer, a granted projection is stored
 * in RecordUtils and Unity is sent "recorderAuthorization". The activity then finishes.
 */
package com.Im30.Streetball;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

public class ScreenRecordActivity extends Activity {
    private static final int RECORD_REQUEST_CODE = 101;
    private MediaProjectionManager mMediaProjectionManager;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        RecordUtils.SCREENWIDTH = displayMetrics.widthPixels;
        RecordUtils.SCREENHEIGHT = displayMetrics.heightPixels;
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // The system consent dialog; its answer arrives in onActivityResult under request code
        // 101.
        Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, RECORD_REQUEST_CODE);
    }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or unrelated results store nothing and go straight to finish.
        if (requestCode == RECORD_REQUEST_CODE && resultCode == RESULT_OK) {
            MediaProjection mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
            // A null projection returns early, leaving ISAUTHORIZATION unset and skipping finish.
            if (mediaProjection == null) {
                return;
            }
            RecordUtils.MEDIAPROJECTION = mediaProjection;
            RecordUtils.ISAUTHORIZATION = true;
            RecordUtils.sendToUnity("recorderAuthorization");
        }
        finish();
    }
}

package com.im30.streetball.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;

import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the system's part in the screen capture consent dialog, which Robolectric does not show:
 * the answer goes back to the activity that asked, with a real projection token on OK.
 */
public final class SystemConsent {
    private SystemConsent() {
    }

    public static void answer(Activity activity, int resultCode) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        Intent data = null;
        if (resultCode == Activity.RESULT_OK) {
            Binder token = new Binder();
            token.attachInterface(new IMediaProjection.Default() {
                @Override
                public boolean isValid() {
                    return true;
                }
            }, IMediaProjection.Stub.DESCRIPTOR);
            Bundle extras = new Bundle();
            extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
            data = new Intent().putExtras(extras);
        }
        shadow.receiveResult(request.intent, resultCode, data);
    }
}

package com.im30.streetball.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the system's part in the screen capture consent dialog, which Robolectric does not show:
 * the answer goes back to the activity that asked, with a real projection token on OK.
 */
public final class SystemConsent {
    private SystemConsent() {
    }

    /** Starts the consent activity as the game does, and answers the dialog it opens. */
    public static Activity ask(Class<? extends Activity> consentActivity, int resultCode) {
        Activity activity = Robolectric.buildActivity(consentActivity).setup().get();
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
        return activity;
    }
}

package com.vivo.unionsdk.open;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the vivo union (channel) SDK, which no registry serves: each call is only logged.
 */
public class VivoUnionSDK {
    private static final String TAG = "VivoUnionSDK";

    public static void onPrivacyAgreed(Activity activity) {
        Log.i(TAG, "onPrivacyAgreed " + activity.getClass().getSimpleName());
    }

    public static void initSdk(Context context, String appId, boolean isDebug) {
        Log.i(TAG, "initSdk appId=" + appId + " debug=" + isDebug);
    }
}

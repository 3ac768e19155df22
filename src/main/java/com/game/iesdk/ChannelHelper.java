/*
 * Forwards the player's privacy agreement for an activity to VivoUnionSDK.onPrivacyAgreed and does
 * nothing else.
 */
package com.game.iesdk;

import android.app.Activity;

import com.vivo.unionsdk.open.VivoUnionSDK;

/**
 * 渠道（vivo）相关的调用。
 */
public class ChannelHelper {
    public static void onPrivacyAgreed(Activity activity) {
        VivoUnionSDK.onPrivacyAgreed(activity);
    }
}

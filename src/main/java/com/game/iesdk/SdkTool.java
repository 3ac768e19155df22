/*
 * Starts HwAds once per process: a static flag set after the first init makes later calls return
 * at once.
 */
package com.game.iesdk;

import android.content.Context;

import com.huawei.hms.ads.HwAds;

/**
 * 广告 SDK（HUAWEI Ads）初始化，只做一次。
 */
public class SdkTool {
    private static boolean adsInitialized;

    public static void initAdsIfNeeded(Context context) {
        if (adsInitialized) {
            return;
        }
        HwAds.init(context);
        adsInitialized = true;
    }
}

/*
 * Keeps the running Application in a static field so that code without a Context can reach it, and
 * starts VivoUnionSDK with it on request.
 */
package com.game.iesdk;

import android.app.Application;
import android.content.Context;

import com.vivo.unionsdk.open.VivoUnionSDK;

/**
 * 应用入口，持有全局 Context；渠道 SDK 在隐私同意后由 InitSdk 启动。
 */
public class GameApplication extends Application {
    private static GameApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getContext returns null and InitSdk passes null, so both must wait for
        // process start.
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    public static void InitSdk() {
        VivoUnionSDK.initSdk(instance, Constant.VivoAppId, false);
    }
}

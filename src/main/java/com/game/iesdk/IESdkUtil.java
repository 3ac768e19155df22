/*
 * Holds whether the user accepted the privacy policy, as one process-wide instance with an
 * in-memory flag mirrored to a private SharedPreferences boolean. The flag starts false and
 * hasPrivacyConsent reads only that flag, so restorePrivacyConsent must run after each process
 * start before the stored answer counts. acceptPrivacyPolicy and clearPrivacyConsent change both
 * copies.
 */
package com.game.iesdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 隐私同意状态，保存在 SharedPreferences 中，应用重启后可恢复。
 */
public class IESdkUtil {
    private static final String PREFS_NAME = "iesdk_privacy";
    private static final String KEY_PRIVACY_ACCEPTED = "privacy_accepted";
    private static final IESdkUtil INSTANCE = new IESdkUtil();
    private boolean privacyConsent;

    private IESdkUtil() {
    }

    public static IESdkUtil getInstance() {
        return INSTANCE;
    }

    public boolean restorePrivacyConsent() {
        // A missing key reads as false, so a fresh install has no consent.
        privacyConsent = preferences().getBoolean(KEY_PRIVACY_ACCEPTED, false);
        return privacyConsent;
    }

    public boolean acceptPrivacyPolicy() {
        // The in-memory flag is set only once the consent is on disk.
        if (!preferences().edit().putBoolean(KEY_PRIVACY_ACCEPTED, true).commit()) {
            // commit writes synchronously and returns false on a failed write, and then the flag
            // keeps its old value.
            return false;
        }
        privacyConsent = true;
        return true;
    }

    public void clearPrivacyConsent() {
        privacyConsent = false;
        preferences().edit().remove(KEY_PRIVACY_ACCEPTED).commit();
    }

    public boolean hasPrivacyConsent() {
        return privacyConsent;
    }

    /**
     * Needs GameApplication.onCreate to have run, because the Context comes from its static field.
     */
    private SharedPreferences preferences() {
        return GameApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

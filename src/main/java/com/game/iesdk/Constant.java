/*
 * Fixed strings for the app: the pieces joined into the privacy-policy address, and the app id
 * that GameApplication.InitSdk hands to VivoUnionSDK.
 */
package com.game.iesdk;

/**
 * 项目常量。隐私政策地址为 PrivacyUrl + CompanyName + "/privacy.html?email=" + CompanyEmail。
 */
public class Constant {
    public static final String PrivacyUrl = "https://privacy.example.com/";
    public static final String CompanyName = "iegame";
    public static final String CompanyEmail = "privacy@example.com";
    public static final String VivoAppId = "iegame-vivo-app-id";
}

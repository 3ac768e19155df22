/*
 * Robolectric tests that drive the app's launcher activity through Start and judge its dialogs
 * only by their visible texts. They cover the privacy dialog on first launch, its policy link,
 * agreeing, the ways out, stored consent, and the login that starts the SDKs and then the Unity
 * player. Start.launch resolves and creates the activity, and Start.shownTexts reads the latest
 * dialog. tap clicks a text and drains the main looper so that the next dialog is up before
 * assertions run. Before each test a recording binder answers the ExSplash bind intent, so consent
 * pushes land in pushedToExSplash.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.TextView;

import com.huawei.hms.ads.ExSplashService;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {
    /**
     * Expected second text of the login dialog, after the title.
     */
    private static final String LOGIN_MESSAGE = "使用 vivo 账号登录后进入游戏。";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Arguments received by enableUserInfo, in call order; an empty list means the activity never
     * called the service.
     */
    private final List<Boolean> pushedToExSplash = new ArrayList<>();

    /**
     * Runs before every test, so each test gets its own recording service and an empty list.
     */
    @Before
    public void registerHmsCoreExSplashService() {
        // HMS Core runs in another process: its binder has no local interface, so the call goes
        // through the AIDL proxy.
        ExSplashService.Stub service = new ExSplashService.Stub() {
            @Override
            public void enableUserInfo(boolean enable) {
                pushedToExSplash.add(enable);
            }

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }
        };
        // Robolectric resolves a bindService call whose intent has exactly this action and package
        // to this component and binder; without it the bind finds nothing and no value is
        // recorded.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.huawei.hms.ads.EXSPLASH_SERVICE").setPackage("com.huawei.hwid"),
                new ComponentName("com.huawei.hwid", "ExSplashService"), service);
    }

    private static List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        for (TextView view : Start.shownTexts()) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /**
     * Clicks the first shown text that equals the argument exactly, not one that merely contains
     * it.
     */
    private static void tap(String text) {
        for (TextView view : Start.shownTexts()) {
            if (view.getText().toString().equals(text)) {
                view.performClick();
                // Clicks post their work to the main looper, so idling it lets a dismissal or the
                // next dialog happen before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The message lists every shown text, which shows what the dialog offered instead.
        throw new AssertionError("no " + text + " in " + shownTexts());
    }

    /**
     * Checks that the four texts come in exactly this order and that nothing else with text is
     * shown.
     */
    private void assertLoginDialogShown() {
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(List.of("IE Game", LOGIN_MESSAGE, "退出", "vivo 账号登录"), shownTexts());
    }

    @Test
    public void firstLaunchAsksForConsent() throws Exception {
        Start.launch();

        List<String> texts = shownTexts();
        // subList(2, 4) takes indexes 2 and 3, the two buttons after the title and the body.
        assertEquals(List.of("取消", "同意"), texts.subList(2, 4));
        assertEquals("隐私政策", texts.get(0));
        assertTrue(texts.get(1).contains("《隐私政策》"));
        assertFalse(IESdkUtil.getInstance().hasPrivacyConsent());
    }

    @Test
    public void linkOpensPrivacyPolicyPageOrToastsWhenNothingCanOpenIt() throws Exception {
        Start.launch();
        TextView content = Start.shownTexts().get(1);
        Spanned text = (Spanned) content.getText();
        // The body's first ClickableSpan must cover exactly 《隐私政策》, not the whole body.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());

        link.onClick(content);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://privacy.example.com/iegame/privacy.html?email=privacy@example.com"),
                opened.getData());

        // From here, starting an activity that nothing resolves throws, so the second click must
        // fall back to the toast.
        shadowOf(app).checkActivities(true);
        link.onClick(content);
        assertEquals("显示隐私政策失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agreeStoresConsentPushesItToExSplashAndShowsLogin() throws Exception {
        Start.launch();
        tap("同意");

        assertTrue(IESdkUtil.getInstance().hasPrivacyConsent());
        assertLoginDialogShown();
        assertEquals(List.of(true), pushedToExSplash);
        // The service connection must be released after the push: none left bound and exactly one
        // unbound.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void cancelBackAndExitLeaveTheApp() throws Exception {
        Activity activity = Start.launch();
        tap("取消");
        assertTrue(activity.isFinishing());
        // Cancelling still reaches the service, with false.
        assertEquals(List.of(false), pushedToExSplash);

        activity = Start.launch();
        // Cancel stored no consent, so this launch shows the privacy dialog again, and a back-key
        // release must close the app.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        activity = Start.launch();
        tap("同意");
        tap("退出");
        assertTrue(activity.isFinishing());

        // The agree just above stored consent, so this launch opens straight on the login dialog,
        // and back leaves from there.
        activity = Start.launch();
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedConsentSkipsPrivacyDialogUntilCleared() throws Exception {
        Start.launch();
        tap("同意");

        int shown = ShadowDialog.getShownDialogs().size();
        Start.launch();
        assertLoginDialogShown();
        // If the first run showed 2 dialogs, this launch must bring the count to exactly 3: the
        // login dialog alone, with the privacy dialog skipped because consent was read back from
        // preferences.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        // Clears both the flag and the stored key, so the next launch asks again.
        IESdkUtil.getInstance().clearPrivacyConsent();
        Start.launch();
        assertEquals("隐私政策", shownTexts().get(0));
    }

    @Test
    public void loginStartsSdksInOrderThenUnity() throws Exception {
        Start.launch();
        tap("同意");
        Activity activity = Start.launch();
        tap("vivo 账号登录");

        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Keeps only the SDK log lines. The first word of each message is the call name, so
            // "initSdk appId=…" becomes "initSdk".
            if (item.tag.equals("VivoUnionSDK") || item.tag.equals("HwAds")) {
                calls.add(item.msg.split(" ")[0]);
            }
        }
        // Order matters: the channel SDK hears of the agreement before it is initialised, and
        // HwAds starts last.
        assertEquals(List.of("onPrivacyAgreed", "initSdk", "init"), calls);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The started Unity activity must be told that the login button was clicked.
        assertTrue(started.getBooleanExtra("com.game.iesdk.extra.LOGIN_BUTTON_CLICKED", false));
        assertTrue(activity.isFinishing());
    }
}

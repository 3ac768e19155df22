/*
 * Gates the game's launch behind a privacy consent dialog and then a login prompt, before opening
 * the Unity player. On create, the activity asks the shared IESdkUtil instance whether consent was
 * restored. If it was, the activity goes straight to the login prompt. Otherwise it clears consent
 * and shows a custom dialog: agree stores consent, and cancel exits. Either choice is also pushed
 * to an external splash service, which is bound on the application context and called through
 * reflection. The field privacyDialog holds whichever dialog was shown last, so onDestroy can
 * dismiss it.
 */
package com.game.iesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

/**
 * 启动页，先完成隐私同意，再进入 Unity Player。
 */
public class PrivacyPolicyActivity extends Activity {
    private static final String TAG = "PrivacyPolicyActivity";
    /**
     * Holds the consent dialog first and is then reassigned to the login prompt, so it refers to
     * the most recently created dialog.
     */
    private Dialog privacyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hasAcceptedPrivacyPolicy()) {
            continueAfterPrivacyConsent();
        } else {
            showPrivacyPolicyDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Back on the activity itself exits the whole task rather than just closing this screen.
        exitApp();
    }

    @Override
    protected void onDestroy() {
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
        }
        super.onDestroy();
    }

    private boolean hasAcceptedPrivacyPolicy() {
        return IESdkUtil.getInstance().restorePrivacyConsent();
    }

    private boolean savePrivacyPolicyAccepted() {
        return IESdkUtil.getInstance().acceptPrivacyPolicy();
    }

    private void showPrivacyPolicyDialog() {
        // Stored consent is cleared before the dialog asks again. continueAfterPrivacyConsent then
        // checks hasPrivacyConsent before going on.
        IESdkUtil.getInstance().clearPrivacyConsent();
        privacyDialog = new Dialog(this);
        privacyDialog.setContentView(createDialogContent());
        // Cancelling and outside touches are disabled, so the key listener below is the only way
        // back affects this dialog.
        privacyDialog.setCancelable(false);
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up of back is handled, so one press calls exitApp once rather than
                // on both down and up.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    exitApp();
                    return true;
                }
                return false;
            }
        });
        privacyDialog.show();
        // The width rule in applyDialogStyle is applied to the dialog's window after show().
        applyDialogStyle();
    }

    private View createDialogContent() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(24);
        layout.setPadding(padding, dpToPx(20), padding, dpToPx(12));

        // The rounded white background lives on the layout. applyDialogStyle makes the window
        // itself transparent so these corners show.
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dpToPx(12));
        layout.setBackground(background);

        TextView title = new TextView(this);
        title.setText("隐私政策");
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        layout.addView(title);

        TextView content = createContentView();
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.topMargin = dpToPx(12);
        layout.addView(content, contentParams);

        View divider = new View(this);
        divider.setBackgroundColor(Color.parseColor("#DDDDDD"));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1));
        dividerParams.topMargin = dpToPx(20);
        layout.addView(divider, dividerParams);

        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.topMargin = dpToPx(4);
        layout.addView(buttonLayout, buttonLayoutParams);

        TextView cancel = createActionButton("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (privacyDialog != null) {
                    privacyDialog.dismiss();
                }
                // Cancel dismisses the dialog, reports refusal to the splash service with
                // enableUserInfo false, then closes the task.
                syncExSplashPrivacy(false);
                exitApp();
            }
        });

        View verticalDivider = new View(this);
        verticalDivider.setBackgroundColor(Color.parseColor("#DDDDDD"));

        TextView agree = createActionButton("同意");
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If storing consent fails, the dialog stays open with a toast and nothing is
                // reported to the splash service, so the user can press agree again.
                if (!savePrivacyPolicyAccepted()) {
                    Toast.makeText(PrivacyPolicyActivity.this, "保存隐私同意失败，请重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                syncExSplashPrivacy(true);
                // This dismiss must come before continueAfterPrivacyConsent, which overwrites
                // privacyDialog with the login prompt. After that, the consent dialog could no
                // longer be reached through the field.
                if (privacyDialog != null) {
                    privacyDialog.dismiss();
                }
                continueAfterPrivacyConsent();
            }
        });

        // Width 0 with weight 1 makes the two buttons split the row equally around the fixed 1 dp
        // by 44 dp divider. The same params object is passed for both buttons.
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        buttonLayout.addView(cancel, cancelParams);
        buttonLayout.addView(verticalDivider, new LinearLayout.LayoutParams(
                dpToPx(1), dpToPx(44)));
        buttonLayout.addView(agree, cancelParams);
        return layout;
    }

    private void continueAfterPrivacyConsent() {
        // Guards both entry paths: the restored-consent path from onCreate and the agree button.
        if (!IESdkUtil.getInstance().hasPrivacyConsent()) {
            Log.w(TAG, "尚未完成隐私同意，阻止进入 SDK 启动流程");
            return;
        }
        // Back can still cancel this prompt, since only outside touches are disabled. Cancelling,
        // like the negative button, exits.
        privacyDialog = new AlertDialog.Builder(this)
                .setTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setMessage("使用 vivo 账号登录后进入游戏。")
                .setPositiveButton("vivo 账号登录", (dialog, which) -> launchGameForVivoLogin())
                .setNegativeButton("退出", (dialog, which) -> exitApp())
                .setOnCancelListener(dialog -> exitApp())
                .create();
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.show();
    }

    private void launchGameForVivoLogin() {
        // The channel hook, SDK init and ad init run in this order before the Unity activity
        // starts. The extra marks that the login button was pressed.
        ChannelHelper.onPrivacyAgreed(this);
        GameApplication.InitSdk();
        SdkTool.initAdsIfNeeded(getApplicationContext());

        Intent gameIntent = new Intent(this, UnityPlayerActivity.class);
        gameIntent.putExtra("com.game.iesdk.extra.LOGIN_BUTTON_CLICKED", true);
        startActivity(gameIntent);
        // Finishing removes this screen from the back stack, so back in the game does not return
        // to these prompts.
        finish();
    }

    private void syncExSplashPrivacy(boolean enableUserInfo) {
        // Bound on the application context: this activity may finish before the service answers.
        Context context = getApplicationContext();
        Intent intent = new Intent("com.huawei.hms.ads.EXSPLASH_SERVICE");
        intent.setPackage("com.huawei.hwid");
        // BIND_AUTO_CREATE starts the service if needed. When bindService returns false, no
        // callback arrives and only the logged result remains.
        boolean bound = context.bindService(intent,
                new ExSplashServiceConnection(context, enableUserInfo), Context.BIND_AUTO_CREATE);
        Log.i(TAG, "绑定极速开屏服务: " + bound);
    }

    private TextView createActionButton(String text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(17);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, dpToPx(12), 0, dpToPx(12));
        return textView;
    }

    private void applyDialogStyle() {
        // Nothing is styled if the dialog has no window.
        if (privacyDialog.getWindow() == null) {
            return;
        }
        privacyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The width is 72% of the screen, clamped to 320 to 520 dp. For example, a screen 1080 px
        // wide at density 3 gives 777 px, which is below the 960 px minimum, so 960 is used.
        int width = (int) (screenWidth * 0.72f);
        int max = dpToPx(520);
        int min = dpToPx(320);
        if (width > max) {
            width = max;
        }
        if (width < min) {
            width = min;
        }
        privacyDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private TextView createContentView() {
        TextView textView = new TextView(this);
        textView.setText(createPrivacyText());
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(16);
        textView.setLineSpacing(0f, 1.4f);
        textView.setGravity(Gravity.START);
        // LinkMovementMethod routes taps to the ClickableSpan. The transparent highlight keeps the
        // link from being tinted while pressed.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
        return textView;
    }

    private CharSequence createPrivacyText() {
        String text = "欢迎使用本游戏。为了更好地保护你的个人信息，请先阅读并同意" +
                "《隐私政策》" +
                "。点击链接可查看完整内容，同意后继续进入游戏；取消将退出游戏。";
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // indexOf searches for the same literal that was used to build text, so it finds it, and
        // the span covers exactly the bracketed title.
        int linkStart = text.indexOf("《隐私政策》");
        int linkEnd = linkStart + "《隐私政策》".length();
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openPrivacyPolicyPage();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Replaces the default link colour with black, leaving the underline as the only
                // link cue.
                ds.setColor(Color.BLACK);
                ds.setUnderlineText(true);
            }
        }, linkStart, linkEnd, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    private void openPrivacyPolicyPage() {
        // The URL is assembled from Constant fields, with the company email as a query parameter.
        String url = Constant.PrivacyUrl + Constant.CompanyName + "/privacy.html?email=" + Constant.CompanyEmail;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // If no app can view the URL, startActivity throws and a toast is shown instead.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "显示隐私政策失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void exitApp() {
        // On API 21 and up, the task is finished and removed from recents. On 16 to 20, every
        // activity of this affinity below this one is finished. Older versions finish only this
        // activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        } else {
            finish();
        }
    }

    private int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 12 dp at density 2.625 is
        // 31.5, which gives 32.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Holds the application context passed by syncExSplashPrivacy, and unbinds itself after its
     * single sync attempt.
     */
    private static final class ExSplashServiceConnection implements ServiceConnection {
        private final Context context;
        private final boolean enableUserInfo;

        ExSplashServiceConnection(Context context, boolean enableUserInfo) {
            this.context = context;
            this.enableUserInfo = enableUserInfo;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "极速开屏服务已连接");
            // A null binder leaves nothing to call, so the binding is released at once.
            if (service == null) {
                safeUnbind();
                return;
            }
            try {
                boolean synced = syncPrivacyConsent(service, enableUserInfo);
                Log.i(TAG, "已同步隐私同意状态到极速开屏服务: " + synced + ", enableUserInfo=" + enableUserInfo);
            } finally {
                // finally releases the binding even if the sync throws something not caught inside
                // it, such as an Error.
                safeUnbind();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "极速开屏服务已断开");
        }

        private void safeUnbind() {
            try {
                // unbindService throws if this connection is no longer registered. The failure is
                // only logged.
                context.unbindService(this);
            } catch (Exception e) {
                Log.w(TAG, "解绑极速开屏服务失败", e);
            }
        }

        private boolean syncPrivacyConsent(IBinder service, boolean enableUserInfo) {
            try {
                // The service interface is reached by reflection, so a missing class or method
                // ends in the catch and returns false instead of crashing.
                Class<?> stubClass = Class.forName("com.huawei.hms.ads.ExSplashService$Stub");
                java.lang.reflect.Method asInterface = stubClass.getMethod("asInterface", IBinder.class);
                // asInterface is static, hence the null receiver. It wraps the remote binder in
                // the interface object that enableUserInfo is later invoked on.
                Object exSplashService = asInterface.invoke(null, service);
                if (exSplashService == null) {
                    Log.w(TAG, "极速开屏服务接口为空");
                    return false;
                }
                // The method is looked up on the public Stub: the proxy that a remote binder gets is a
                // private class, whose methods reflection may not invoke from here.
                java.lang.reflect.Method enableUserInfoMethod = stubClass
                        .getMethod("enableUserInfo", boolean.class);
                enableUserInfoMethod.invoke(exSplashService, enableUserInfo);
                return true;
            } catch (Exception e) {
                Log.w(TAG, "同步极速开屏隐私状态失败", e);
                return false;
            }
        }
    }
}

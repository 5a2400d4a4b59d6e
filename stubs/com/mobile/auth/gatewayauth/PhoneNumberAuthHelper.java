// Stand-in for the Aliyun number-auth SDK's PhoneNumberAuthHelper (com.mobile.auth.gatewayauth, sign-in
// service), which no registry serves. The environment check passes only where the device has a ready SIM
// (TelephonyManager); a login then shows a page on the activity (title bar, login button, the app's own
// views) and its login button gives a token; without a ready SIM both answer code 600009.
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.auth.gatewayauth.model.TokenRet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PhoneNumberAuthHelper {
    static final String TAG = "PhoneNumberAuthHelper";
    private static final String VERSION = "stand-in-1.0";
    private static PhoneNumberAuthHelper instance;

    private final PnsReporter reporter = new PnsReporter();
    private final Map<String, AuthRegisterViewConfig> registeredViews = new LinkedHashMap<>();
    private Context context;
    private TokenResultListener listener;
    private String sdkInfo;
    private AuthUIConfig uiConfig = new AuthUIConfig.Builder().create();
    private View page;

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        Log.d(TAG, "getInstance " + listener);
        if (instance == null) instance = new PhoneNumberAuthHelper();
        instance.context = context.getApplicationContext();
        instance.listener = listener;
        return instance;
    }

    public static String getVersion() {
        Log.d(TAG, "getVersion " + VERSION);
        return VERSION;
    }

    public PnsReporter getReporter() {
        Log.d(TAG, "getReporter");
        return reporter;
    }

    public void setAuthSDKInfo(String info) {
        Log.d(TAG, "setAuthSDKInfo " + info);
        sdkInfo = info;
    }

    public void setAuthListener(TokenResultListener listener) {
        Log.d(TAG, "setAuthListener " + listener);
        this.listener = listener;
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        // The listener is dropped, so taps on the page's controls are never reported, unlike the
        // real SDK, which passes them to it.
        Log.d(TAG, "setUIClickListener " + listener);
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        Log.d(TAG, "setAuthUIConfig " + config);
        uiConfig = config;
    }

    public void expandAuthPageCheckedScope(boolean expand) {
        // The flag is only logged, since this page has no privacy checkbox for it to widen.
        Log.d(TAG, "expandAuthPageCheckedScope " + expand);
    }

    public void addAuthRegistViewConfig(String name, AuthRegisterViewConfig config) {
        Log.d(TAG, "addAuthRegistViewConfig " + name + " root=" + config.rootViewId);
        registeredViews.put(name, config);
    }

    public void removeAuthRegisterViewConfig() {
        Log.d(TAG, "removeAuthRegisterViewConfig");
        registeredViews.clear();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Only the SIM state is checked here; the real SDK's answer also depends on the carrier and
     * the mobile network, which this stub never consults.
     */
    private boolean simReady() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null && telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    private void answer(boolean success, String code, String msg, String token) {
        final TokenResultListener target = listener;
        final String ret = TokenRet.toJson(code, msg, token);
        Log.d(TAG, "answer " + ret);
        if (target == null) return;
        if (success) target.onTokenSuccess(ret);
        else target.onTokenFailed(ret);
    }

    public void checkEnvAvailable(final int type) {
        Log.d(TAG, "checkEnvAvailable " + type + " sdkInfo=" + sdkInfo);
        post(() -> {
            if (simReady()) answer(true, "600024", "device supports number auth", null);
            else answer(false, "600009", "no ready SIM card", null);
        });
    }

    public void accelerateLoginPage(int timeout, final PreLoginResultListener listener) {
        Log.d(TAG, "accelerateLoginPage " + timeout);
        post(() -> {
            if (simReady()) listener.onTokenSuccess("aliyun");
            else listener.onTokenFailed("aliyun", TokenRet.toJson("600009", "no ready SIM card", null));
        });
    }

    public void getLoginToken(final Context context, int timeout) {
        Log.d(TAG, "getLoginToken " + timeout);
        post(() -> {
            if (!simReady()) {
                answer(false, "600009", "no ready SIM card", null);
                return;
            }
            showPage((Activity) context);
            answer(true, "600001", "login page shown", null);
        });
    }

    /**
     * The page is a plain view laid over the activity's content instead of the SDK's own login
     * screen, and it has no masked number or privacy checkbox.
     */
    private void showPage(Activity activity) {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackgroundColor(android.graphics.Color.WHITE);
        FrameLayout titleBar = new FrameLayout(activity);
        titleBar.setBackgroundColor(uiConfig.navColor);
        titleBar.setVisibility(uiConfig.navHidden ? View.GONE : View.VISIBLE);
        TextView title = new TextView(activity);
        title.setText(uiConfig.navText);
        titleBar.addView(title);
        body.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        Button login = new Button(activity);
        login.setText(uiConfig.logBtnText);
        login.setTextColor(uiConfig.logBtnTextColor);
        login.setOnClickListener(v -> {
            Log.d(TAG, "login button clicked");
            // The token is a random id, so no server can verify it with the carrier.
            answer(true, "600000", "token obtained", UUID.randomUUID().toString());
        });
        body.addView(login);
        for (AuthRegisterViewConfig config : new ArrayList<>(registeredViews.values())) {
            (config.rootViewId == 1 ? titleBar : body).addView(config.view);
        }
        page = body;
        activity.addContentView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void quitLoginPage() {
        Log.d(TAG, "quitLoginPage");
        post(() -> {
            if (page != null && page.getParent() != null) ((ViewGroup) page.getParent()).removeView(page);
            page = null;
        });
    }
}

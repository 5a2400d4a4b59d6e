/*
 * Bridges Cordova JavaScript calls to the phone-number auth SDK, with execute routing the init,
 * checkAvailable and login actions and running a default init from preferences when init was not
 * called first. checkAvailable starts one environment check and queues every caller that arrives
 * while it runs. This plugin's own onTokenSuccess and onTokenFailed answer that queue with true or
 * false, and a success is cached so later checks answer at once. login builds the auth page UI
 * reflectively from a JSON object, adds a close button, and installs a listener of its own that
 * replies with a token or a mapped error code and then clears itself. The shared flag
 * mLoginInProgress stops a concurrent check from replacing that login listener.
 */
package lantanix.identity.pnvs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaPNVS extends CordovaPlugin implements TokenResultListener {
    static final String TAG = "CordovaPNVS";
    
    // common constants
    public static final int RPC_FAILED_USER_CANCELED = -210;
    /**
     * Together with RPC_FAILED_USER_CANCELED above, these are the errCode values login sends back
     * to JavaScript.
     */
    public static final int RPC_FAILED_NETWORK_ERROR = -450;
    public static final int RPC_FAILED_REQUIRE_LOGIN = -401;
    public static final int RPC_FAILED_LOGIN_PHONE_NOT_FOUND = -103;

    /**
     * Set by initWithConfig; while it is false, the first action other than init runs a default
     * init from preferences.
     */
    private boolean mInitInvoked = false;
    /**
     * The app ID and key come from the dypns_app_id and dypns_app_key preferences unless an init
     * config overrides them; the key goes to setAuthSDKInfo on each new check, and the ID is only
     * echoed back as appid in a login result.
     */
    private String mAppID = null;
    private String mAppKey = null;
	private PhoneNumberAuthHelper mAuthHelper;
	/**
	 * True from the start of an environment check until either token callback; while it is true,
	 * further checkAvailable calls join mCheckAvailableCallbacks instead of starting another
	 * check.
	 */
	private boolean mCheckAvailableInProgress = false;
	private List<CallbackContext> mCheckAvailableCallbacks = null;
	/**
	 * True from getLoginToken until the login listener reports or the close button is pressed;
	 * checkAvailable reads it so that it leaves the login listener in place.
	 */
	private boolean mLoginInProgress = false;
    /**
     * Set only on a successful check and not cleared by onReset, so after one success every later
     * checkAvailable answers true without asking the SDK.
     */
    private boolean mCheckAvailableSuccess = false;
    /**
     * Filled by setThemeConfig from each login config and read by configCustomView for the close
     * button.
     */
    private ExtraConfig mExtraCfg = null;

	@Override
	public void onReset() {
		super.onReset();
        // Closes any open login page and drops login and queue state; mCheckAvailableInProgress is
        // kept, so while a check still runs a new caller starts a fresh queue that the pending
        // callback then answers.
        if (mAuthHelper != null) mAuthHelper.quitLoginPage();
        mLoginInProgress = false;
        mCheckAvailableCallbacks = null;
        mExtraCfg = null;
	}

    /**
     * Creates the helper with this plugin as its token listener, then loads the app key and ID.
     * Config keys override preferences only when present, so init({}) keeps the preference values.
     * A null callback, as in the default init from execute, sends no reply.
     */
    private void initWithConfig(JSONObject config, CallbackContext callback) throws JSONException {
        mInitInvoked = true;
        mAuthHelper = PhoneNumberAuthHelper.getInstance(cordova.getContext(), this);
        mAppKey = webView.getPreferences().getString("dypns_app_key", null);
        mAppID = webView.getPreferences().getString("dypns_app_id", null);
        if (config != null) {
            if (config.has("dypns_app_key"))
                mAppKey = config.getString("dypns_app_key");
            if (config.has("dypns_app_id"))
                mAppID = config.getString("dypns_app_id");
        }
        if (callback != null)
            callback.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // init reads args[0] as a JSON object; if it is missing or not an object, JSONException
        // propagates out of execute.
        if ("init".equals(action)) {
            initWithConfig(args.getJSONObject(0), callbackContext);
            return true;
        }
        // Callers may skip init, because any other action first runs a default init here.
        if (!mInitInvoked) {
            initWithConfig(null, null);
        }
        if (mAuthHelper == null) {
           callbackContext.error("pnvs init failed");
           return false;
        }

        switch (action) {
            // Both spellings lead to the same check.
            case "checkAvailiable":
            case "checkAvailable":
                checkAvailable(callbackContext);
                break;
            case "login":
                login(args, callbackContext);
                break;
            // An unknown action returns false without replying to its callback.
            default:
                return false;
        }

        return true;
	}

	/**
	 * The result normally arrives later through the plugin's token callbacks; only the
	 * cached-success shortcut and the init-failure error reply directly. For example, three calls
	 * made before the SDK replies create one check and a queue of three, and all three are
	 * answered by one callback.
	 */
	private void checkAvailable(CallbackContext callbackContext) {
        if (mCheckAvailableSuccess) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
            return;
        }
		if (mCheckAvailableInProgress) {
            if (mCheckAvailableCallbacks == null) mCheckAvailableCallbacks = new ArrayList<>();
			mCheckAvailableCallbacks.add(callbackContext);
            return;
		}
        if (mAuthHelper == null) {
            mAuthHelper = PhoneNumberAuthHelper.getInstance(cordova.getContext(), this);
        }
        if (mAuthHelper == null) {
            callbackContext.error("pnvs init failed!");
            return;
        }
        mAuthHelper.getReporter().setLoggerEnable(true);
        // The key is applied before each new check, so a key changed by a later init takes effect
        // on the next check that the cached success does not cut short.
        mAuthHelper.setAuthSDKInfo(mAppKey);
		// A fresh queue is created with the current caller as its first member.
		mCheckAvailableCallbacks = new ArrayList<>();
		mCheckAvailableInProgress = true;
		mCheckAvailableCallbacks.add(callbackContext);
        // A login sets its own listener and then clears it, so this plugin is set back first
        // unless a login still waits for its token.
        if (!mLoginInProgress) mAuthHelper.setAuthListener(this);
        // service type 2: login
        mAuthHelper.checkEnvAvailable(2);
	}

    /**
     * Runs as the plugin-level listener and ends a pending check: it caches success, clears the
     * in-progress flag and answers every queued caller with true. The queue is detached before the
     * loop, so each queued caller is answered exactly once.
     */
    @Override
    public void onTokenSuccess(String ret) {
        mCheckAvailableSuccess = true;
        mCheckAvailableInProgress = false;
        if (mCheckAvailableCallbacks != null) {
            final List<CallbackContext> callbacks = mCheckAvailableCallbacks;
            mCheckAvailableCallbacks = null;
            for(final CallbackContext callbackContext : callbacks) {
                final PluginResult result = new PluginResult(PluginResult.Status.OK, true);
                callbackContext.sendPluginResult(result);
            }
        }
        // accelerate loading of the login page
        mAuthHelper.accelerateLoginPage(10, new PreLoginResultListener() {
            @Override
            public void onTokenSuccess(String vendor) {

            }

            @Override
            public void onTokenFailed(String vendor, String ret) {

            }
        });
    }

    /**
     * Ends a pending check without caching anything. Every queued caller gets an OK result
     * carrying false, so JavaScript sees an unavailable environment as a normal result, and the
     * next checkAvailable asks the SDK again.
     */
    @Override
    public void onTokenFailed(String ret) {
        mCheckAvailableInProgress = false;
        if (mCheckAvailableCallbacks != null) {
            final List<CallbackContext> callbacks = mCheckAvailableCallbacks;
            mCheckAvailableCallbacks = null;
            for(final CallbackContext callbackContext : callbacks) {
                final PluginResult result = new PluginResult(PluginResult.Status.OK, false);
                callbackContext.sendPluginResult(result);
            }
        }
    }
    /**
     * Removes previously registered custom views. When the login config supplied a close image, it
     * adds a full-size ConstraintLayout holding an image button pinned to the right edge and
     * centred vertically. The size defaults to WRAP_CONTENT and the right margin to 20 unless the
     * config gave positive values, so closeImgSize 0 keeps WRAP_CONTENT. mExtraCfg must already be
     * set, as login does just before calling this.
     */
    private void configCustomView(final View.OnClickListener listener) {
        mAuthHelper.removeAuthRegisterViewConfig();
        mAuthHelper.expandAuthPageCheckedScope(true);
        AuthRegisterViewConfig.Builder builder = new AuthRegisterViewConfig.Builder();
        builder.setRootViewId(1);
        if (mExtraCfg.closeImgDrawable != null) {
            int imageSize = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (mExtraCfg.closeImgSize > 0) imageSize = mExtraCfg.closeImgSize;
            int marginRight = 20;
            if (mExtraCfg.closeImgMarginRight > 0) marginRight = mExtraCfg.closeImgMarginRight;
            ConstraintLayout layout = new ConstraintLayout(cordova.getContext());
            layout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
            ImageButton view = new ImageButton(cordova.getContext());
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setAdjustViewBounds(true);
            view.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
            // ConstraintSet connects views by ID, so the button needs a generated one.
            view.setId(View.generateViewId());
            view.setImageDrawable(mExtraCfg.closeImgDrawable);
            view.setBackgroundColor(Color.TRANSPARENT);
            layout.addView(view);
            builder.setView(layout);
            ConstraintSet constraintSet = new ConstraintSet();
            // Cloning after addView lets the set see the button; applyTo then writes the
            // constraints back to the layout.
            constraintSet.clone(layout);
            constraintSet.connect(view.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, marginRight);
            constraintSet.connect(view.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraintSet.connect(view.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            constraintSet.applyTo(layout);
            mAuthHelper.addAuthRegistViewConfig("CloseButton", builder.build());
            view.setOnClickListener(listener);
            view.setClickable(true);
        }
    }

    /**
     * Closes any page left open, builds the UI config and the close button from args[0], then
     * installs a login-only listener before requesting the token, so the result reaches this
     * call's callback and not the check queue. Each reply is an OK result carrying a JSON object,
     * with either token fields or errCode and errMsg.
     */
    private void login(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        mAuthHelper.quitLoginPage();
        JSONObject cfg = args.getJSONObject(0);
        AuthUIConfig.Builder builder = new AuthUIConfig.Builder();
        builder.setPackageName(cordova.getContext().getApplicationContext().getPackageName());
        // The same JSON keys fill both the SDK builder and ExtraConfig, so one key reaches each
        // object that declares a matching setter.
        setThemeConfig(builder, cfg);
        mExtraCfg = new ExtraConfig();
        setThemeConfig(mExtraCfg, cfg);
        // method for cordova, add custom view for auth-Theme's CloseButton
        configCustomView(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On close, both listeners are cleared so later SDK events do not reach this
                // call's callback, and the caller gets errCode -210.
                mLoginInProgress = false;
                mAuthHelper.setAuthListener(null);
                mAuthHelper.setUIClickListener(null);
                mAuthHelper.quitLoginPage();
                Map<String, Object> res = new HashMap<>();
                res.put("errCode", RPC_FAILED_USER_CANCELED);
                res.put("errMsg", "user canceled");
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject(res)));
            }
        });
        final AuthUIConfig config = builder.create();
        mAuthHelper.setAuthUIConfig(config);
        mAuthHelper.setAuthListener(new TokenResultListener() {
            @Override
            public void onTokenSuccess(String ret) {
                // mLoginInProgress is cleared for any code, but only code 600000 removes this
                // listener, closes the page and replies with the token, the SDK version and appid
                // when one is set.
                mLoginInProgress = false;
                TokenRet tokenRet = TokenRet.fromJson(ret);
                // "600000": token obtained successfully
                if ("600000".equals(tokenRet.getCode())) {
                    mAuthHelper.setAuthListener(null);
                    mAuthHelper.quitLoginPage();
                    Map<String, Object> res = new HashMap<>();
                    res.put("token", tokenRet.getToken());
                    res.put("provider", "aliyun");
                    res.put("providerVersion", PhoneNumberAuthHelper.getVersion());
                    if (mAppID != null)
                        res.put("appid", mAppID);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject(res)));
                }
            }

            @Override
            public void onTokenFailed(String ret) {
                // The SDK code goes through translateErrorCode: 700001 becomes -401, and an
                // unlisted code becomes -450.
                mLoginInProgress = false;
                mAuthHelper.setAuthListener(null);
                mAuthHelper.quitLoginPage();
                TokenRet tokenRet = TokenRet.fromJson(ret);
                int errCode = translateErrorCode(tokenRet.getCode());
                Map<String, Object> res = new HashMap<>();
                res.put("errCode", errCode);
                res.put("errMsg", tokenRet.getMsg());
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject(res)));
            }
        });
        // Set before getLoginToken, so a checkAvailable arriving while the page is up leaves this
        // listener installed.
        mLoginInProgress = true;
        mAuthHelper.getLoginToken(cordova.getContext(), 10000);
    }
    /**
     * Matches each declared method named "set" plus at least one more character to the JSON key
     * formed by the rest of its name, so a method setNavColor would read key NavColor. Only
     * methods declared on the object's own class are seen, and matching is case-sensitive. Keys
     * without a setter and setters without a key are ignored.
     */
    private void setThemeConfig(Object configBuilder, JSONObject cfg) {
        Method[] methods = configBuilder.getClass().getDeclaredMethods();
        for (Method method : methods) {
            String name = method.getName();
            if (name.length() <= 3 || !name.startsWith("set")) continue;
            name = name.substring(3);
            if (!cfg.has(name)) continue;
            Object value = null;
            try {
                value = cfg.get(name);
            } catch (JSONException e) {
            }
            invokeThemeMethond(method, configBuilder, value);
        }
    }

    /**
     * A one-parameter setter takes the JSON value directly. A setter with more parameters needs a
     * JSON array of exactly that length: a two-int setter given [10, 20] is called with 10 and 20,
     * while [10] is skipped. Every exception is swallowed, including one from a non-array value.
     */
    private void invokeThemeMethond(Method method, Object configBuilder, Object value) {
        try {
            Class<?>[] paramTypes = method.getParameterTypes();
            Annotation[][] annotations = method.getParameterAnnotations();
            Object[] realParams = new Object[paramTypes.length];
            boolean ret = true;
            if (paramTypes.length == 1) {
                ret = ConvertAndAssignValue(paramTypes[0], annotations[0], value, realParams, 0);
            } else {
                JSONArray jsonArray = (JSONArray) value;
                if (jsonArray.length() != paramTypes.length) return;
                for (int i = 0; i < jsonArray.length(); ++i) {
                    ret &= ConvertAndAssignValue(paramTypes[i], annotations[i], jsonArray.get(i), realParams, i);
                }
            }
            // The &= still converts later elements, but a single false skips the call.
            if (!ret) return;
            // do invoke
            method.invoke(configBuilder, realParams);
        } catch (Exception e) {
        }
    }

    /**
     * Stores the converted value at realParams[index] and returns false for unsupported types or
     * mismatched values. An int accepts a JSON integer or a string starting with #, so "#FF0000"
     * becomes Color.parseColor's int. A double such as 1.5, a long, or the string "12" is
     * rejected, and a malformed colour throws into the caller's catch. A Drawable is built from a
     * Base64 string.
     */
    private boolean ConvertAndAssignValue(Type type, Annotation[] annotations, Object jsonValue, Object[] realParams, int index) {
        if (type == int.class || type == Integer.class) {
            if (jsonValue instanceof Integer) {
                realParams[index] = jsonValue;
            } else if (jsonValue instanceof String) {
                String strVal = (String) jsonValue;
                if (strVal.startsWith("#")) {
                    realParams[index] = Color.parseColor(strVal);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else if (type == boolean.class || type == Boolean.class) {
            if (jsonValue instanceof Boolean) {
                realParams[index] = jsonValue;
            } else {
                return false;
            }
        } else if (type == String.class){
            if (jsonValue instanceof String) {
                realParams[index] = jsonValue;
            } else {
                return false;
            }
        } else if (type == Drawable.class) {
            if (jsonValue instanceof String) {
                realParams[index] = DrawableFromBase64String((String) jsonValue);
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    private Drawable DrawableFromBase64String(String base64Str) {
        // Invalid Base64 throws IllegalArgumentException, which the caller absorbs; bytes that are
        // not an image give a null bitmap that is still wrapped.
        byte[] decodedString = Base64.decode(base64Str, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return new BitmapDrawable(cordova.getContext().getResources(), decodedByte);
    }

    private void invokeThemeMethond2(Method method, Object configBuilder, JSONObject cfg, String phoneThemeColorName) {
        try {
            Object obj = cfg.get(phoneThemeColorName);
            Class<?>[] params = method.getParameterTypes();
            Object[] args = new Object[params.length];
            if (obj instanceof JSONArray) {
                JSONArray arr = (JSONArray) obj;
                if (arr.length() != params.length) return;
                for (int i = 0; i < arr.length(); ++i) {
                    Object param = arr.get(i);
                    args[i] = param;
                }
            } else if (1 == params.length) {
                args[0] = obj;
            } else {
                return;
            }
            // post-processing 
            for (int i = 0; i < params.length; ++i) {
                Class<?> paramType = params[i];
                Object objParam = args[i];
                if (objParam instanceof String) {
                    String strParam = objParam.toString();
                    if (paramType.toString().equals("int") && strParam.charAt(0) == '#' && 7 == strParam.length()) {
                        int color = Color.parseColor(strParam);
                        args[i] = color;
                    }
                }
            }
            method.invoke(configBuilder, args);
        } catch (Exception e) {
            String errorMessage = "set Theme error:" + e.getMessage();
            Toast.makeText(cordova.getContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    // maps SDK result codes to RPC error codes, unknown codes count as network errors
    Integer translateErrorCode(String errCode) {
        // 700000, 700010 and 700011 all give -210, and 600009 gives -103; null or any other code
        // falls to the -450 default.
        Map<String, Integer> errorCodeMap = new HashMap<String, Integer>() {{
            put("700011", RPC_FAILED_USER_CANCELED);
            put("700000", RPC_FAILED_USER_CANCELED);
            put("700010", RPC_FAILED_USER_CANCELED);
            put("700001", RPC_FAILED_REQUIRE_LOGIN);
            put("600008", RPC_FAILED_NETWORK_ERROR);
            put("600009", RPC_FAILED_LOGIN_PHONE_NOT_FOUND);
        }};
        return errorCodeMap.getOrDefault(errCode, RPC_FAILED_NETWORK_ERROR);
    }
}

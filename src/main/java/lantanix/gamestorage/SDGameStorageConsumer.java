/*
 * The plugin serves two actions from the web layer. One lists the packages whose content providers
 * answer the game-storage intent. The other fetches one file's columns for a user id from a chosen
 * package. Provider reads run on the Cordova thread pool, while the activity path answers later
 * through onActivityResult. Both read paths end in checkResultAndCallback, and their failures
 * reach the web layer as a JSON object with a negative errCode and an optional errMsg.
 */
package lantanix.gamestorage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads game data from other apps that answer the "lantanix.sdgamestorage" intent. It queries their
 * content provider first and falls back to an activity in the same package. Data is only delivered
 * after the reply echoes our auth string and carries an RSA-encrypted response naming the
 * requested package.
 */
public class SDGameStorageConsumer extends CordovaPlugin {
    private final String TAG = "SDGameStorageConsumer";
    /**
     * Three positional placeholders, filled in order with the auth string, the file name and the
     * user id in getGameData.
     */
    private final String QUERY_WHERE_PLACE_HOLDER = "auth=? AND file=? AND userid=?";
    /**
     * These negative codes are what the web layer sees as errCode. The result codes coming from
     * the provider are different values and are translated into these by the switches below.
     */
    private final int ERROR_CODE_UNKNOWN = -1;
    private final int ERROR_CODE_START_ACTIVITY_FAILED = -2;
    private final int ERROR_CODE_NO_DATA_RETURNED = -3;
    private final int ERROR_CODE_REQUEST_APP_AUTH_FAILED = -4;
    private final int ERROR_CODE_RESPONSE_APP_AUTH_FAILED = -5;
    private final int ERROR_CODE_DATA_BINDED_TO_OTHER_USERID = -6;

    public SDGameStorageConsumer() {
        super();
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    /**
     * Returns one package name per matching provider, so a package declaring two matching
     * providers appears twice. The array is empty when nothing resolves.
     */
    public String[] QueryAvailableProviders() {
        PackageManager pm = cordova.getContext().getPackageManager();

        Intent gameStorageIntent = new Intent("lantanix.sdgamestorage");
        List<ResolveInfo> providers = pm.queryIntentContentProviders(gameStorageIntent, 0);

        Log.d(TAG, String.valueOf(providers.size()));
        List<String> providerNames = new ArrayList<String>();
        for (ResolveInfo provider : providers) {
            providerNames.add(provider.providerInfo.packageName);
        }
        return providerNames.toArray(new String[0]);
    }

    public void getGameData(final String packageName, final String file, final String[] projection, final String userid, final CallbackContext callbackContext) {
        final String authority = "content://sdgamestorage." + packageName + "/gamedata";
        cordova.getThreadPool().execute(() -> {
            Cursor cursor = null;
            try {
                // This string comes from this app's own resources. The provider echoes it back,
                // and checkResultAndCallback compares the echo to it.
                String authData = getResString("sd_game_storage_request_auth_data").toString();

                Uri uri = Uri.parse(authority);
                ContentResolver cr = cordova.getContext().getContentResolver();
                cursor = cr.query(uri, projection, QUERY_WHERE_PLACE_HOLDER, new String[]{authData, file, userid}, null);
                // A null cursor means no provider answered for the authority, so the same request
                // is retried through the target package's activity.
                if (cursor == null) {
                    fetchDataUsingActivity(packageName, file, projection, callbackContext, authData, userid);
                } else {
                    JSONObject data = null;
                    // The extras are taken before the cursor is closed, because the authRequest,
                    // authResponse and errCode fields travel in them.
                    Bundle extra = cursor.getExtras();
                    if (cursor.getCount() > 0) {
                        // Only the first row is read. Each non-null column is copied as a string
                        // under its column name, and null columns are left out of the object.
                        if (cursor.moveToFirst()) {
                            data = new JSONObject();
                            int columnCount = cursor.getColumnCount();
                            boolean hasValue = false;
                            for (int i = 0; i < columnCount; i++) {
                                String columnName = cursor.getColumnName(i);
                                if (!cursor.isNull(i)) {
                                    data.put(columnName, cursor.getString(i));
                                    hasValue = true;
                                }
                            }
                            // A row whose columns are all null counts as no data.
                            // checkResultAndCallback then reports a mapped error code instead of
                            // an empty object.
                            if (!hasValue) {
                                data = null;
                            }
                        }
                    }
                    cursor.close();
                    checkResultAndCallback(callbackContext, extra, data, authData, packageName);
                }
            } catch (Exception e) {
                // Any exception lands here, including a missing string resource in getResString.
                // The cursor is closed and the exception message is sent with ERROR_CODE_UNKNOWN.
                if (cursor != null) cursor.close();
                callbackError(callbackContext, ERROR_CODE_UNKNOWN, e.getMessage());
            }
        });
    }

    /**
     * Starts the activator activity of the target package by explicit component, passing the same
     * auth, file, projection and userid as extras. The reply comes to the anonymous plugin's
     * onActivityResult with request code 1.
     */
    private void fetchDataUsingActivity(final String packageName, final String file, final String[] projection, final CallbackContext callbackContext, String authData, String userid) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(packageName, "lantanix.gamestorage.SDGameStorageActivator"));
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("auth", authData);
        i.putExtra("file", file);
        i.putExtra("projection", projection);
        i.putExtra("userid", userid);
        cordova.startActivityForResult(new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                // Data is accepted only with RESULT_FIRST_USER and a non-null intent. The bundle
                // must then carry result, authRequest and authResponse, and result must parse as a
                // JSON object.
                if (Activity.RESULT_FIRST_USER == resultCode && data != null) {
                    Bundle extra = data.getExtras();
                    if (extra == null || !extra.containsKey("result") || !extra.containsKey("authRequest") || !extra.containsKey("authResponse")) {
                        callbackError(callbackContext, ERROR_CODE_UNKNOWN, "returned data (from activity) format error");
                        return;
                    }
                    try {
                        String jsonString = extra.getString("result");
                        JSONObject jsonObject = new JSONObject(jsonString);
                        checkResultAndCallback(callbackContext, extra, jsonObject, authData, packageName);
                    } catch (JSONException e) {
                        callbackError(callbackContext, ERROR_CODE_UNKNOWN, "cannot decode json data");
                    }
                } else {
                    // Activity.RESULT_OK is read here as "no data returned".
                    // Codes not listed stay ERROR_CODE_UNKNOWN, and the raw code is put in the
                    // message.
                    int errorCode = ERROR_CODE_UNKNOWN;
                    // result codes reported by the storage provider's activity
                    switch (resultCode) {
                        case Activity.RESULT_CANCELED: {
                            errorCode = ERROR_CODE_START_ACTIVITY_FAILED;
                        }
                        break;
                        case Activity.RESULT_OK: {
                            errorCode = ERROR_CODE_NO_DATA_RETURNED;
                        }
                        break;
                        case -2: {
                            errorCode = ERROR_CODE_REQUEST_APP_AUTH_FAILED;
                        }
                        break;
                        case -3: {
                            errorCode = ERROR_CODE_DATA_BINDED_TO_OTHER_USERID;
                        }
                        break;
                    }
                    callbackError(callbackContext, errorCode, "result code:" + resultCode);
                }
            }
        }, i, 1);
    }

    /**
     * The checks run in a fixed order. The extras must exist, the echoed authRequest must equal
     * authData exactly, and authResponse must verify for packageName. Only after all of that is
     * data delivered or a provider error code reported, so an error code from an unverified reply
     * never reaches the caller.
     */
    private void checkResultAndCallback(CallbackContext callbackContext, Bundle extra, JSONObject data, String authData, String packageName) {
        if (extra == null) {
            callbackError(callbackContext, ERROR_CODE_RESPONSE_APP_AUTH_FAILED, "no auth info returned");
            return;
        }
        String authRequestString = extra.getString("authRequest");
        String authResponseString = extra.getString("authResponse");

        if (authRequestString != null && authRequestString.equals(authData)) {
            try {
                if (!this.verifyAuth(authResponseString, packageName)) {
                    callbackError(callbackContext, ERROR_CODE_RESPONSE_APP_AUTH_FAILED, "response auth data not match");
                    return;
                }
            } catch (Exception e) {
                callbackError(callbackContext, ERROR_CODE_RESPONSE_APP_AUTH_FAILED, e.getMessage());
                return;
            }
            if (data == null) {
                int errorCode = ERROR_CODE_UNKNOWN;
                // getInt yields 0 when errCode is absent. Since 0 is Activity.RESULT_CANCELED,
                // that case becomes ERROR_CODE_START_ACTIVITY_FAILED.
                int resultCode = extra.getInt("errCode");
                switch (resultCode) {
                    case Activity.RESULT_CANCELED: errorCode = ERROR_CODE_START_ACTIVITY_FAILED;break;
                    case Activity.RESULT_FIRST_USER: errorCode = ERROR_CODE_NO_DATA_RETURNED;break;
                    case Activity.RESULT_OK: errorCode = ERROR_CODE_NO_DATA_RETURNED;break;
                    case -2: errorCode = ERROR_CODE_REQUEST_APP_AUTH_FAILED;break;
                    case -3: errorCode = ERROR_CODE_DATA_BINDED_TO_OTHER_USERID;break;
                }
                callbackError(callbackContext, errorCode);
            } else {
                callbackContext.success(data);
            }
        } else {
            callbackError(callbackContext, ERROR_CODE_RESPONSE_APP_AUTH_FAILED, "returned request auth data not match");
        }
    }

    private void callbackError(CallbackContext callbackContext, int errCode) {
        callbackError(callbackContext, errCode, null);
    }

    /**
     * Sends an object such as {"errCode": -4, "errMsg": "..."}, leaving errMsg out when it is
     * null. If building the JSON fails, the error is only logged.
     */
    private void callbackError(CallbackContext callbackContext, int errCode, String errMsg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("errCode", errCode);
            if (errMsg != null) {
                jsonObject.put("errMsg", errMsg);
            }
            callbackContext.error(jsonObject);
        } catch (JSONException e) {
            Log.e(TAG, "callback format json object error:" + e.getMessage());
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // For getData, args is [packageName, file, projection array, userid]. A missing or
        // mistyped entry makes getString or getJSONArray throw JSONException out of execute before
        // any read starts.
        if ("getDataProviders".equals(action)) {
            String[] providerNames = QueryAvailableProviders();
            JSONArray callbackArray = new JSONArray(providerNames);
            callbackContext.success(callbackArray);
            return true;
        } else if ("getData".equals(action)) {
            String packageName = args.getString(0);
            String targetFile = args.getString(1);
            JSONArray projectionJSON = args.getJSONArray(2);
            String userid = args.getString(3);
            List<String> projectionList = new ArrayList<>();
            for (int i = 0; i < projectionJSON.length(); i++) {
                projectionList.add(projectionJSON.getString(i));
            }
            String[] projection = projectionList.toArray(new String[0]);
            getGameData(packageName, targetFile, projection, userid, callbackContext);
            return true;
        }
        return false;
    }

    /**
     * Base64-decodes authResponse and decrypts it with the RSA public key from the string
     * resource, using PKCS#1 padding. The plaintext must be JSON whose packageName equals the
     * requested package. A bad key, bad padding or unparsable JSON throws, and the caller turns
     * that into ERROR_CODE_RESPONSE_APP_AUTH_FAILED.
     */
    @SuppressLint("GetInstance")
    private Boolean verifyAuth(String authResponse, String packageName) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, JSONException {

        byte[] keyBytes = Base64.decode(getResString("sd_game_storage_response_pub_key").toString(), Base64.DEFAULT);
        X509EncodedKeySpec x509PublicKey = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(x509PublicKey);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        byte[] decryptData = cipher.doFinal(Base64.decode(authResponse, Base64.DEFAULT));
        String decryptDataString = new String(decryptData);
        JSONObject responseJSON = new JSONObject(decryptDataString);
        String responsePackageName = responseJSON.getString("packageName");
        return responsePackageName.equals(packageName);
    }

    private CharSequence getResString(String id) {
        // Looks the resource up by name in this app's package. An unknown name makes getIdentifier
        // return 0, and getText then throws Resources.NotFoundException.
        int keyResId = cordova.getContext().getResources().getIdentifier(id, "string", cordova.getContext().getPackageName());
        return cordova.getContext().getResources().getText(keyResId);
    }
}

// Stand-in for the TalkingData analytics SDK (com.tendcloud.tenddata.TalkingDataSDK), which no
// registry serves: only the members the app calls. The device id is a random id kept in the app's
// preferences; this device has no OAID service, so there is no OAID.
package com.tendcloud.tenddata;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class TalkingDataSDK {
    private static final String TAG = "TalkingDataSDK";
    private static final String PREFS = "td_stand_in";
    private static final String DEVICE_ID_KEY = "device_id";

    public static void startA(Context context) {
        Log.i(TAG, "startA " + context.getPackageName());
    }

    /** No OAID service on this device: null. */
    public static String getOAID(Context context) {
        Log.i(TAG, "getOAID " + context.getPackageName());
        return null;
    }

    /** A random id made once and kept in the app's preferences. */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(DEVICE_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(DEVICE_ID_KEY, id).commit();
        }
        Log.i(TAG, "getDeviceId " + context.getPackageName() + " -> " + id);
        return id;
    }
}

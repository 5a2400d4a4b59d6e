/*
 * Builds a map of device identifiers and launch details when the Cordova plugin starts, then
 * queues it and later events as analytics records through a shared AnalyticsDataStorage.
 * pluginInitialize fills the map and loads any cached attribution and bootstrap JSON from the
 * default SharedPreferences. It then waits for an OAID, and for an attribution query when none is
 * cached, before queuing the DeviceInfo, Active and previous-session records and starting a
 * one-minute checkpoint timer. Session start, end and pause times live in SharedPreferences, so
 * onPause, onResume and the timer's background thread can work together across restarts; a pause
 * of five minutes or more closes a session as a SessionEnd record. Static ad-reporting methods let
 * native ad code add events that carry the merged attribution fields, and execute serves the
 * JavaScript side.
 */
package com.evrivio.sdanalytics;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.Log;
import android.webkit.WebView;

import com.tencent.bugly.crashreport.CrashReport;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields hold state for one plugin instance. The static fields (storage, attribution,
 * OAID, bootstrap and start-time state) are shared with the static ad-reporting methods and live
 * as long as the class stays loaded, so a second plugin instance in the same process reuses them.
 */
public class CordovaAnalytics extends CordovaPlugin {
    private static final String TAG = "CordovaAnalytics";
    /**
     * Each tick writes the current time as the session end. After an unclean exit, the stored end
     * is therefore at most about one interval old when the next startup reports it.
     */
    private static final long CHECKPOINT_INTERVAL_MS = 60 * 1000L;
    /**
     * Set by parseBootstrapData only when the bootstrap response carries an ssaci header. getInfo
     * returns it under "ssaci" while it is non-null.
     */
    private Map<String, String> m_ServerAssistedClientInfo = null;
    /**
     * Loaded from SharedPreferences at startup, then replaced when a bootstrap download parses.
     * getInfo returns it as "bootstrapData".
     */
    private JSONObject m_BootstrapData = null;
    private int m_launchCount = 0;
    private String m_device_uuid;
    private Map<String, String> m_deviceInfo;
    private String m_channelName;
    private String m_siteName;
    private String m_contentRealm;
    private String m_android_package_name;
    private Handler m_checkpointHandler;
    private Runnable m_checkpointRunnable;
    /**
     * Shared by onResume and the checkpoint tick: a pause of at least 5 * 60 * 1000 = 300000 ms
     * ends the current session.
     */
    private static final long OFFLINE_THRESHOLD_MS = 5 * 60 * 1000L;
    /**
     * In seconds, because it is compared with the first-launch time stored in seconds: 3 * 24 * 60
     * * 60 = 259200 s. Periodic session reports happen only while the install is younger than
     * this.
     */
    private static final long MIN_FIRST_LAUNCH_AGE_SECONDS = 3 * 24 * 60 * 60L;
    /**
     * A session open for at least 30 * 60 * 1000 = 1800000 ms gets a "periodic" report while the
     * install is young.
     */
    private static final long MIN_SESSION_DURATION_MS = 30 * 60 * 1000L;
    /**
     * The session start and end keys hold epoch milliseconds. A value of 0 or a missing key means
     * no session is recorded.
     */
    private static final String SESSION_CACHE_START_PREF_KEY = "xd.lobby.sessionstart";
    private static final String SESSION_CACHE_END_PREF_KEY = "xd.lobby.sessionend";
    private static final String PAUSE_TIME_PREF_KEY = "xd.lobby.pausetime";
    private static final String LAUNCH_COUNT_PREF_KEY = "xd.lobby.launchcount";
    /**
     * Stored in epoch seconds, not milliseconds, unlike the session keys.
     */
    public static final String FIRST_LAUNCH_TIME_PREF_KEY = "xd.lobby.firstlaunchtime";
    /**
     * The same 16-byte device ID is kept in three places: this file in internal storage, the
     * preference key below as Base64, and ID_FILE_NAME on external storage.
     */
    private static final String PRIVATE_ID_FILE_NAME = "lobbyuuid";
    private static final String PRIVATE_ID_PREF_KEY = "xd.lobby.uuid";
    private static final String ATTRIBUTION_KEY = "xd.lobby.attribution";
    private static final long ATTRIB_EXPIRE_TIME = 90 * 24 * 60 * 60L;
    /**
     * Holds the ATTR_-prefixed attribution fields from the last merge. It is static so the static
     * ReportADEvent can add them to every ad record.
     */
    private static Map<String, String> s_attributionInfo;
    public static final String BOOTSTRAP_DATA_KEY = "xd.lobby.bootstrapdata";
    private static final String LAST_ACTIVE_RECORD_PREF_KEY = "xd.lobby.lastreport";
    /**
     * Created once per process in pluginInitialize. Every QueueRecord call, including the static
     * ad reports, needs it to exist already.
     */
    static private AnalyticsDataStorage s_dataStorage;
    /**
     * One pending callback that is deferred until notifyTrackingIOInitialized runs. Setting it
     * again replaces any earlier one.
     */
    private static Runnable s_trackingio_init_cb;
    /**
     * Becomes true once the OAID wait has finished, whether by success or by timeout. Later waits
     * then return at once and reuse s_oaid.
     */
    private static boolean s_oaid_waited = false;
    private static String s_oaid = null;
    private static String s_bootstrapServer;
    private static String s_bootstrapName;
    /**
     * Set only by the first pluginInitialize in the process. The OAID timeout and the first-launch
     * time are measured from it.
     */
    static private long s_startTime = 0;
    /**
     * Zero until notifyTrackingIOInitialized first runs. The attribution query is timed from this
     * moment.
     */
    static private long s_trackingio_init_time = 0;

    // AD Network
    public static String ADNetwork_Pangle = "pangle";
    public static String ADNetwork_Facebook = "facebook";
    public static String ADNetwork_Admob = "admob";
    public static String ADNetwork_Applovin = "applovin";
    public static String ADNetwork_Mintegral = "mintegral";
    public static String ADNetwork_GDT = "gdt";
    public static String ADNetwork_IronSource = "ironsource";
    public static String ADNetwork_UnityAds = "unity";
    public static String ADNetwork_Vungle = "vungle";
    public static String ADNetwork_KS = "ks";
    public static String ADNetwork_Klevin = "klevin";
    public static String ADNetwork_TopOn = "topOn";
    public static String ADNetwork_Sigmob = "sigmob";
    public static String ADNetwork_Adcolony = "adcolony";
    public static String ADNetwork_Inmobi = "inmobi";

    // AD Aggregator
    public static String ADAggregator_Topon = "topon";
    public static String ADAggregator_IronSource = "ironsource";
    public static String ADAggregator_Gromore = "gromore";
    public static String ADAggregator_Mi = "mi";
    public static String ADAggregator_Huawei = "huawei";
    public static String ADAggregator_4399 = "4399";

    // AD Type
    public static String ADType_Banner = "Banner";
    /**
     * RewardedVideo is the only type ReportADEvent tests for. Its ADImpression records are queued
     * with priority 1, and every other ad record with 0.
     */
    public static String ADType_RewardedVideo = "RewardedVideo";
    public static String ADType_Splash = "Splash";
    public static String ADType_Interstitial = "Interstitial";
    public static String ADType_Native = "Native";
    public static String ADType_NativeInterstitial = "NativeInterstitial";

    /**
     * The name starts with a dot, so directory listings hide the file by default.
     */
    private static final String ID_FILE_NAME = ".sdadtracid";
    /**
     * Matches six uppercase hex pairs separated by colons. getMac upper-cases its value before
     * matching, so lowercase input still passes.
     */
    private static final Pattern macPattern = Pattern.compile("^([0-9A-F]{2}:){5}([0-9A-F]{2})$");


    /**
     * The order of steps matters here. The launch count and first-launch time must be stored
     * before device info is built, because it copies them. checkSignatures and WaitForOAID write
     * into m_deviceInfo, so it must exist first. The previous session's times must be read before
     * their keys are removed.
     */
    @Override
    public void pluginInitialize() {
        super.pluginInitialize();

        // A later plugin instance in the same process keeps the first start time, so its OAID
        // timeout is not extended.
        if (0 == s_startTime) {
            s_startTime = System.currentTimeMillis();
        }

        Context context = cordova.getActivity().getApplicationContext();

        // TalkingData is started before getDeviceInfo and WaitForOAID ask it for a device ID and
        // an OAID.
        TalkingDataSDK.startA(cordova.getContext());

        if (null == s_dataStorage) {
            s_dataStorage = new AnalyticsDataStorage();
        }

        // These empty defaults stay if the metadata lookup below throws.
        m_channelName = "";
        m_siteName = "";

        // Read channel name from manifest.xml
        m_android_package_name = context.getPackageName();
        // A manifest without meta-data entries yields a null metaData bundle. The resulting
        // exception is caught, which leaves the empty defaults and leaves m_contentRealm and the
        // bootstrap fields unset.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(m_android_package_name, PackageManager.GET_META_DATA);
            m_channelName = ai.metaData.getString("LobbyChannelName", "");
            m_siteName = ai.metaData.getString("LobbySiteName", "");
            m_contentRealm = ai.metaData.getString("LobbyContentRealm", "");
            s_bootstrapServer = ai.metaData.getString("SD_BOOTSTRAP_SERVER", null);
            s_bootstrapName = ACRAApplication.getBootstrapName();
        } catch (Exception e) {
            // ignore
        }

        // Record App Launch
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
        // Launch count example: a stored 0 marks the first launch, and 1 is then written back and
        // reported as launchCount. A stored 4 gives 5.
        int launchCount = prefs.getInt(LAUNCH_COUNT_PREF_KEY, 0);
        m_launchCount = launchCount;
        boolean isFirstLaunch = (launchCount == 0);
        launchCount++;
        m_launchCount = launchCount;
        prefs.edit().putInt(LAUNCH_COUNT_PREF_KEY, launchCount).apply();

        // Epoch seconds taken from s_startTime, for example 123456789 ms becomes 123456 s. The
        // value is also written when launches were counted but this key is missing.
        long firstLaunchTime = prefs.getLong(FIRST_LAUNCH_TIME_PREF_KEY, 0L);
        if (isFirstLaunch || firstLaunchTime == 0L) {
            firstLaunchTime = s_startTime / 1000;
            prefs.edit().putLong(FIRST_LAUNCH_TIME_PREF_KEY, firstLaunchTime).apply();
        }


        // uuid comes from getDeviceInfo, and the fixed keys are added on top. Later steps
        // (signatures, OAID, attribution) keep adding to this same map.
        m_deviceInfo = getDeviceInfo(cordova);
        m_deviceInfo.put("os", "android");
        m_deviceInfo.put("bundleID", m_android_package_name);
        m_deviceInfo.put("launchCount", String.valueOf(m_launchCount));
        m_deviceInfo.put("firstLaunchTime", String.valueOf(firstLaunchTime));
        m_device_uuid = m_deviceInfo.get("uuid");
        checkSignatures();

        // At a normal restart, the stored end is the last checkpoint tick of the previous process.
        // Both values must be non-zero for the "startup" SessionEnd to be queued.
        long prevSessionStart = prefs.getLong(SESSION_CACHE_START_PREF_KEY, 0L);
        long prevSessionEnd = prefs.getLong(SESSION_CACHE_END_PREF_KEY, 0L);
        // The pause time is cleared as well, so the first onResume of this process does not
        // measure from a pause left by an earlier process.
        prefs.edit()
                .remove(SESSION_CACHE_START_PREF_KEY)
                .remove(SESSION_CACHE_END_PREF_KEY)
                .remove(PAUSE_TIME_PREF_KEY)
                .apply();

        long currentTime = System.currentTimeMillis();
        // A new session starts now. Its end key stays absent until the first checkpoint tick
        // writes it.
        prefs.edit().putLong(SESSION_CACHE_START_PREF_KEY, currentTime).apply();

        // Load bootstrap data
        if (m_BootstrapData == null) {
            String bootstrapJsonString = prefs.getString(BOOTSTRAP_DATA_KEY, null);
            if (bootstrapJsonString != null) {
                try {
                    m_BootstrapData = new JSONObject(bootstrapJsonString);
                } catch (JSONException e) {
                    // ignore
                }
            }
        }

        s_dataStorage.init(cordova.getActivity(), m_device_uuid, "", m_channelName, m_siteName);

        // Cached attribution is merged into m_deviceInfo here, so the DeviceInfo record queued
        // below already carries the ATTR_ fields.
        boolean has_attrib_info = getStoredTrackingIOAttribInfo(cordova.getContext());

        // Both branches queue the same four steps. Without cached attribution, the query runs
        // first. Its merge is posted to the UI thread before the callback, which is posted later
        // from the same worker thread, so DeviceInfo includes the new fields.
        WaitForOAID(() -> {
            if (has_attrib_info) {
                ReportDeviceInfo(context, m_deviceInfo);
                RecordActive();
                ReportLastSessionIfPresent(context, prevSessionStart, prevSessionEnd, "startup");
                startCheckpointTimer(context);
            } else {
                tryGetTrackingIOAttribution(() -> {
                    ReportDeviceInfo(context, m_deviceInfo);
                    RecordActive();
                    ReportLastSessionIfPresent(context, prevSessionStart, prevSessionEnd, "startup");
                    startCheckpointTimer(context);
                });
            }
        });

        // The bootstrap download does blocking network I/O, so it runs on Cordova's thread pool
        // with up to 5 attempts and a no-op callback.
        cordova.getThreadPool().submit(() -> {
            this.waitForBoostrapData(() -> {
            }, 5);
        });
    }

    /**
     * Example: {"nonorganic":1,"querytime":100,"channel":"x"} gives ATTR_nonorganic="1",
     * ATTR_channel="x" and ATTR_time="100". A clicktime value would take precedence over
     * querytime, and with neither present ATTR_time is "0". ATTR_ keys from an earlier merge that
     * are missing now stay in m_deviceInfo, because putAll only adds and overwrites.
     */
    private void mergeToDeviceInfo(JSONObject attribSource) {
        if (s_attributionInfo == null) {
            s_attributionInfo = new HashMap<>(attribSource.length());
        } else {
            s_attributionInfo.clear();
        }
        // clicktime is chosen first, so a non-organic result is timed by its click rather than by
        // the moment of the query.
        String timestr = attribSource.optString("clicktime", null);
        if (timestr == null) {
            timestr = attribSource.optString("querytime", "0");
        }
        Iterator<String> iter = attribSource.keys();
        while (iter.hasNext()) {
            String name = iter.next();
            // The two time fields are folded into the single ATTR_time entry below instead of
            // being copied one by one.
            if (name.equals("querytime") || name.equals("clicktime"))
                continue;
            try {
                String infoName = "ATTR_" + name;
                // getString turns numbers into text, so values such as nonorganic 1 are stored as
                // "1".
                String infoVal = attribSource.getString(name);
                s_attributionInfo.put(infoName, infoVal);
            } catch (JSONException e) {
                // ignore
            }
        }
        s_attributionInfo.put("ATTR_time", timestr);
        m_deviceInfo.putAll(s_attributionInfo);
    }

    /**
     * Returns true when the saved attribution JSON parses and has been merged. A missing or
     * unparsable entry returns false, which makes pluginInitialize query for attribution.
     */
    private boolean getStoredTrackingIOAttribInfo(Context ctx) {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
        String saved = prefs.getString(ATTRIBUTION_KEY, null);
        if (saved == null) {
            return false;
        }
        try {
            JSONObject jo = new JSONObject(saved);
            long stored_time = jo.optLong("querytime", 0);
            long cur_time = (new Date().getTime()) / 1000;
            mergeToDeviceInfo(jo);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Stores the JSON as parsed, including its querytime and clicktime, so
     * getStoredTrackingIOAttribInfo can rebuild the same ATTR_ fields at the next launch.
     */
    private void saveAttributionResult(JSONObject jo) {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
        String dataStr = jo.toString();
        prefs.edit().putString(ATTRIBUTION_KEY, dataStr).apply();
    }

    /**
     * Below Android Q no OAID is awaited, and cb runs at once. Otherwise the OAID is polled every
     * 100 ms until it is non-empty or until 3000 ms have passed since s_startTime. Example: the
     * first call comes 500 ms after start and gets no OAID, so it retries about 25 more times
     * before the timeout runs cb without an "oaid" key.
     */
    private void WaitForOAID(Runnable cb) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            s_oaid_waited = true;
            cb.run();
            return;
        }

        // Once the wait has finished, a new plugin instance only copies the cached OAID into its
        // own map and goes on.
        if (s_oaid_waited) {
            if (null != s_oaid && !m_deviceInfo.containsKey("oaid")) {
                m_deviceInfo.put("oaid", s_oaid);
            }
            cb.run();
            return;
        }

        String oaid = TalkingDataSDK.getOAID(cordova.getContext());
        if (null != oaid && !oaid.isEmpty()) {
            s_oaid = oaid;
            m_deviceInfo.put("oaid", s_oaid);

            s_oaid_waited = true;
            cb.run();
            return;
        } else {
            // The timeout counts from s_startTime, not from this call, so a wait that starts late
            // gets less time.
            if (System.currentTimeMillis() > s_startTime + 3000) {
                // Timeout
                s_oaid_waited = true;
                cb.run();
                return;
            } else {
                // Repeat
                Handler timer = new Handler();
                timer.postDelayed(() -> {
                    WaitForOAID(cb);
                }, 100);
                return;
            }
        }
    }

    /**
     * Nothing is requested unless both the server and the name are set. A random UUID makes every
     * request URL distinct, which keeps intermediate caches from returning an old copy. A non-200
     * reply runs cb without parsing. cb runs only after a request completes, not after an
     * IOException.
     */
    private void waitForBoostrapData(Runnable cb, final int retriesLeft) {
        // Read Bootstrap Profile
        if (s_bootstrapName == null || s_bootstrapServer == null || s_bootstrapName.isEmpty()) {
            cb.run();
            return;
        }

        String uuid = UUID.randomUUID().toString();
        String urlString = "https://" + s_bootstrapServer + "/bootstrap/" + s_bootstrapName + ".json?random=" + uuid;

        try {
            // Both timestamps go into the ssaci map, so the server-supplied values can be related
            // to when the request was sent and when it returned.
            long requestTime = System.currentTimeMillis();

            URL sdkUrl = new URL(urlString);
            HttpURLConnection httpsUrlConnection = (HttpURLConnection) sdkUrl.openConnection();
            httpsUrlConnection.setRequestMethod("GET");
            httpsUrlConnection.connect();

            if (HttpURLConnection.HTTP_OK == httpsUrlConnection.getResponseCode()) {

                long returnTime = System.currentTimeMillis();

                InputStream in = new BufferedInputStream(httpsUrlConnection.getInputStream());
                ByteArrayOutputStream bytesBuffer = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                // The read loop stops when read returns -1 at end of stream. A 0-byte read simply
                // continues.
                int length = in.read(buf);

                while (length >= 0) {
                    bytesBuffer.write(buf, 0, length);
                    length = in.read(buf);
                }
                // The body is decoded with the platform default charset, which is UTF-8 on
                // Android.
                String json = bytesBuffer.toString();
                String ssaci = httpsUrlConnection.getHeaderField("ssaci");

                bytesBuffer.close();
                in.close();

                parseBootstrapData(ssaci, json, requestTime, returnTime);
            }
            httpsUrlConnection.disconnect();
            cb.run();
        } catch (IOException e) {
            // With an initial retriesLeft of 5, attempts run with 5, 4, 3, 2 and 1 left, each
            // retry 3 s after a failure. A failure with 1 left schedules nothing more.
            if (retriesLeft > 1) {
                // Worker threads have no looper, so the retry timer runs on the main looper
                Handler timer = new Handler(Looper.getMainLooper());
                timer.postDelayed(() -> {
                    cordova.getThreadPool().submit(() -> {
                        waitForBoostrapData(cb, retriesLeft - 1);
                    });
                }, 3000);
            }
        }
    }

    /**
     * ssaci is handled as a URL query string. Adding a placeholder scheme and host lets Uri split
     * and decode it. Example: "a=1&b=x%20y" gives a="1" and b="x y", plus the fields _rawdata,
     * requestTime and returnTime. A requestTime of 1234567 ms becomes "1234.567".
     */
    private void parseBootstrapData(String ssaci, String bootstrapJson, long requestTime, long returnTime) {
        if (ssaci != null && !ssaci.isEmpty()) {
            Uri fakeUri = Uri.parse("https://localhost/?" + ssaci);

            m_ServerAssistedClientInfo = new HashMap<>();
            m_ServerAssistedClientInfo.put("_rawdata", ssaci);
            m_ServerAssistedClientInfo.put("requestTime", String.format("%.3f", requestTime / 1000.0));
            m_ServerAssistedClientInfo.put("returnTime", String.format("%.3f", returnTime / 1000.0));

            Set<String> queryParams = fakeUri.getQueryParameterNames();
            for (String k : queryParams) {
                m_ServerAssistedClientInfo.put(k, fakeUri.getQueryParameter(k));
            }
        }

        // reportNewApp is true only when no bootstrap copy was stored before, that is, on the
        // first successful download for this install. In that case the record queue is flushed
        // right away. A JSON parse failure leaves both the field and the stored copy as they were.
        if (bootstrapJson != null) {
            try {
                m_BootstrapData = new JSONObject(bootstrapJson);
                android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
                boolean reportNewApp = !prefs.contains(BOOTSTRAP_DATA_KEY);
                prefs.edit().putString(BOOTSTRAP_DATA_KEY, bootstrapJson).apply();
                if (reportNewApp) {
                    s_dataStorage.FlushRecordQueue(cordova.getContext());
                }
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    /**
     * Computes up to three MD5 hex hashes: one of the buffer that ACRAApplication returns, one of
     * the first legacy package signature, and on Android 9 and later one of the first APK content
     * signer. "sign2" is added only when it differs from "sign", and "sign3" only when it differs
     * from the package-signature hash. When all three match, only "sign" appears. A lookup that
     * fails leaves its key absent.
     */
    private void checkSignatures() {
        Context context = cordova.getActivity().getApplicationContext();

        String infoSign = null;
        String packageSign = null;
        String apksign = null;

        try {
            byte[] info_signature_buffer = ACRAApplication.getInfoStr();
            if (null != info_signature_buffer) {
                infoSign = md5Hex(info_signature_buffer);
            }
        } catch (NoSuchAlgorithmException e) {

        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    m_android_package_name, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures.length > 0) {
                packageSign = md5Hex(signatures[0].toByteArray());
            }
        } catch (Exception e) {
        }

        // Android 9+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            android.content.pm.SigningInfo sigInfo = null;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        m_android_package_name, PackageManager.GET_SIGNING_CERTIFICATES);
                sigInfo = info.signingInfo;
                if (sigInfo != null) {
                    android.content.pm.Signature[] signers = sigInfo.getApkContentsSigners();
                    if (signers.length > 0) {
                        apksign = md5Hex(signers[0].toByteArray());
                    }
                }
            } catch (Exception e) {
            }
        }

        if (infoSign != null) {
            m_deviceInfo.put("sign", infoSign);
        }
        if (packageSign != null && !packageSign.equals(infoSign)) {
            m_deviceInfo.put("sign2", packageSign);
        }
        if (apksign != null && !apksign.equals(packageSign)) {
            m_deviceInfo.put("sign3", apksign);
        }
    }

    /**
     * Device info is queued with priority 1, the same level as rewarded-video impressions and
     * SessionEnd records.
     */
    private void ReportDeviceInfo(Context ctx, Map<String, String> deviceInfo) {
        s_dataStorage.QueueRecord(ctx, "DeviceInfo", deviceInfo, 1);
    }

    public static void ReportADImpressionWithAccurateEcpm(Context ctx, String type, String network, String unit, String aggregator, String aggregatorUnit, String region, String ecpmcents_after_decimal, double ecpmasdouble) {
        ReportADEvent(ctx, "ADImpression", type, network, unit, aggregator, aggregatorUnit, region, null);

    }

    /**
     * Impression and click reports carry the placement fields and the attribution fields, with no
     * extra properties.
     */
    public static void ReportADImpression(Context ctx, String type, String network, String unit, String aggregator, String aggregatorUnit, String region) {
        ReportADEvent(ctx, "ADImpression", type, network, unit, aggregator, aggregatorUnit, region, null);
    }

    public static void ReportADClick(Context ctx, String type, String network, String unit, String aggregator, String aggregatorUnit, String region) {
        ReportADEvent(ctx, "ADClick", type, network, unit, aggregator, aggregatorUnit, region, null);
    }

    public static void ReportADFilter(Context ctx, String type, String network, String unit, String aggregator, String aggregatorUnit, String region, Map<String, String> filterInfo) {
        ReportADEvent(ctx, "ADFilter", type, network, unit, aggregator, aggregatorUnit, region, filterInfo);
    }

    /**
     * isCached is "1" or "0". Network, unit and region are left out of the record.
     */
    public static void ReportADCacheEfficiency(Context ctx, boolean success, String type, String aggregator, String aggregatorUnit) {
        Map<String, String> props = new ArrayMap<>(1);
        props.put("isCached", success ? "1" : "0");
        ReportADEvent(ctx, "ADCacheEfficiency", type, null, null, aggregator, aggregatorUnit, null, props);
    }

    /**
     * delay holds the load duration in milliseconds as a decimal string, for example 1500 becomes
     * "1500".
     */
    public static void ReportADResult(Context ctx, String type, String aggregator, String aggregatorUnit, boolean success, long lastLoadingDurationMillis) {
        Map<String, String> props = new ArrayMap<>(2);
        props.put("isSuccess", success ? "1" : "0");
        props.put("delay", String.valueOf(lastLoadingDurationMillis));
        ReportADEvent(ctx, "ADPlayResult", type, null, null, aggregator, aggregatorUnit, null, props);
    }

    /**
     * Properties are layered in order: placement fields, then s_attributionInfo, then extraProps.
     * A later layer overwrites an earlier one on a key clash. Attribution keys carry the ATTR_
     * prefix, so only extraProps can replace placement fields such as "type". A null argument is
     * left out, except type, which is always put. pluginInitialize must have run once in the
     * process, since s_dataStorage is created there.
     */
    private static void ReportADEvent(Context ctx, String eventName, String type, String network, String unit, String aggregator, String aggregatorUnit, String region, Map<String, String> extraProps) {
        Map<String, String> props = new HashMap<>();
        props.put("type", type);
        if (null != network) props.put("network", network);
        if (null != unit) props.put("unit", unit);
        if (null != aggregator) props.put("aggregator", aggregator);
        if (null != aggregatorUnit) props.put("aggregatorUnit", aggregatorUnit);
        if (null != region) props.put("region", region);

        if (null != s_attributionInfo) {
            props.putAll(s_attributionInfo);
        }
        if (null != extraProps) {
            props.putAll(extraProps);
        }

        if (ADType_RewardedVideo.equals(type) && "ADImpression".equals(eventName)) {
            s_dataStorage.QueueRecord(ctx, eventName, props, 1);
        } else {
            s_dataStorage.QueueRecord(ctx, eventName, props, 0);
        }
    }
    
    /**
     * The callback reference is cleared before it runs, so a repeat call, or a call made from
     * inside the callback, cannot run it a second time. Only the first call sets the init time.
     */
    public static void notifyTrackingIOInitialized() {
        if (0 == s_trackingio_init_time){
            s_trackingio_init_time = System.currentTimeMillis();
        }
        if (null != s_trackingio_init_cb) {
            Runnable cb = s_trackingio_init_cb;
            s_trackingio_init_cb = null;
            cb.run();
        }
    }

    /**
     * Below Android Q, the IMEI is sent, or if there is none the upper-cased android_id under the
     * same imei parameter. On Q and later, only the upper-cased OAID is sent. With no app-key
     * preference or no usable ID, cb runs at once. If the SDK has not reported initialization yet,
     * the query is parked in s_trackingio_init_cb.
     */
    private void tryGetTrackingIOAttribution(Runnable cb) {
        String appKey = webView.getPreferences().getString("trackingio_app_key", null);
        if (appKey == null) {
            cb.run();
            return;
        }

        String baseURL = "https://uri6.com/tkio/attributionquery";
        String queryURL = baseURL + "?appkey=" + appKey + "&os=android";

        boolean has_attrid = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            has_attrid = true;
            if (m_deviceInfo.containsKey("imei")) {
                queryURL += "&imei=" + m_deviceInfo.get("imei");
            } else if (m_deviceInfo.containsKey("android_id")) {
                queryURL += "&imei=" + m_deviceInfo.get("android_id").toUpperCase();
            } else {
                has_attrid = false;
            }
        } else {
            if(m_deviceInfo.containsKey("oaid")) {
                has_attrid = true;
                queryURL += "&oaid=" + m_deviceInfo.get("oaid").toUpperCase();
            }
        }

        if (!has_attrid) {
            cb.run();
            return;
        }

        // A lambda can capture only an effectively final variable, so the reassigned queryURL is
        // copied first.
        String finalQueryURL = queryURL;
        if(0 == s_trackingio_init_time) {
            s_trackingio_init_cb = () -> {
                sendTrackingioQuery(cb, finalQueryURL);
            };
        } else {
            sendTrackingioQuery(cb, queryURL);
        }
    }

    /**
     * The query is held until 2500 ms after the SDK's initialization. Example: initialization at
     * time T and a call at T+1000 gives a 1500 ms delay. A call at T+4000 gives -1500, which
     * Handler treats as no delay. The network request runs on the thread pool, and cb is then
     * posted to the UI thread.
     */
    private void sendTrackingioQuery(Runnable cb, String finalQueryURL) {
        final long DELAY_MS = 2500;
        long delay_time = s_trackingio_init_time + DELAY_MS - System.currentTimeMillis();
        Handler timer = new Handler();
        timer.postDelayed(() -> {
            cordova.getThreadPool().submit(() -> {
                this.sendTrackingIOAttributionQuery(finalQueryURL);
                cordova.getActivity().runOnUiThread(cb);
            });
        }, delay_time);
    }

    /**
     * A non-200 reply or an IOException leaves the stored attribution unchanged. The caller still
     * runs its callback afterwards.
     */
    private void sendTrackingIOAttributionQuery(String urlString) {

        try {
            URL sdkUrl = new URL(urlString);
            HttpURLConnection httpsUrlConnection = (HttpURLConnection) sdkUrl.openConnection();
            httpsUrlConnection.setRequestMethod("GET");
            httpsUrlConnection.connect();

            if (HttpURLConnection.HTTP_OK == httpsUrlConnection.getResponseCode()) {
                InputStream in = new BufferedInputStream(httpsUrlConnection.getInputStream());
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n = in.read(buf);

                while (n >= 0) {
                    outStream.write(buf, 0, n);
                    n = in.read(buf);
                }
                String json = outStream.toString();

                outStream.close();
                in.close();

                parseTrackingIOResult(json);
            }
            httpsUrlConnection.disconnect();
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * A result of "null" or "organic" stores nonorganic 0 with the query time in seconds.
     * "non_organic" stores 1 and copies the click and campaign fields under shorter names, for
     * example groupid becomes group. Any other result, or a parse failure before the first put,
     * leaves jo empty, and nothing is saved. A failure after some puts leaves a partial object
     * that is still saved.
     */
    private void parseTrackingIOResult(String jsonString) {
        JSONObject jo = new JSONObject();
        try {
            JSONObject jsonInfo = new JSONObject(jsonString).getJSONObject("info");
            String result = jsonInfo.getString("result");
            switch (result) {
                case "null":
                case "organic": {
                    jo.put("nonorganic", 0);
                    long querytime = (new Date().getTime()) / 1000;
                    jo.put("querytime", querytime);
                    break;
                }
                case "non_organic": {
                    jo.put("nonorganic", 1);
                    long querytime = (new Date().getTime()) / 1000;
                    jo.put("querytime", querytime);

                    optJsonString(jsonInfo, "clicktime", jo, "clicktime");
                    optJsonString(jsonInfo, "channel", jo, "channel");
                    optJsonString(jsonInfo, "spreadname", jo, "spreadname");
                    optJsonString(jsonInfo, "groupid", jo, "group");
                    optJsonString(jsonInfo, "planid", jo, "plan");
                    optJsonString(jsonInfo, "creativeid", jo, "creative");
                    break;
                }
            }
        } catch (JSONException e) {
            // ignore
        }
        if (jo.length() > 0) {
            // Saving and merging run on the UI thread, ahead of the callback that
            // sendTrackingioQuery posts afterwards from the same worker thread.
            cordova.getActivity().runOnUiThread(() -> {
                saveAttributionResult(jo);
                mergeToDeviceInfo(jo);
            });
        }
    }

    /**
     * Copies the value under a new key when the key is present and reports whether it copied.
     * getString turns numeric values into text.
     */
    private boolean optJsonString(JSONObject jsonSource, String key, JSONObject targetJsonObject, String targetKey) throws JSONException {
        if (jsonSource.has(key)) {
            targetJsonObject.put(targetKey, jsonSource.getString(key));
            return true;
        }
        return false;
    }

    /**
     * getInfo and isPackageInstalled do not count as user activity. Every other action, including
     * an unknown one, calls RecordActive first.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("getInfo")) {
            this.getInfo(args, callbackContext);
            return true;
        }
        if (action.equals("isPackageInstalled")) {
            this.isPackageInstalled(args, callbackContext);
            return true;
        }

        RecordActive();

        if (action.equals("onSubAppStart")) {
            this.onSubAppStart(args, callbackContext);
            return true;
        }
        if (action.equals("onLogin")) {
            this.onLogin(args, callbackContext);
            return true;
        }
        if (action.equals("onPublicEvent")) {
            this.onPublicEvent(args, callbackContext);
            return true;
        }
        if (action.equals("uninstall")) {
            this.uninstallPackage(args, callbackContext);
            return true;
        }
        if (action.equals("cert")) {
            this.certParse(args, callbackContext);
            return false;
        }
        if (action.equals("getInfoEx")) {
            this.getInfoEx(args, callbackContext);
            return false;
        }

        return false;
    }

    /**
     * The reply is deferred until the OAID wait ends, so it includes "oaid" whenever one was
     * found. A JSONException while building the reply is swallowed, and the callback then gets no
     * answer.
     */
    private void getInfo(JSONArray args, CallbackContext callbackContext) throws JSONException {
        WaitForOAID(() -> {
            try {
                this.getInfo_after_oaid(args, callbackContext);
            } catch (JSONException e) {

            }
        });
    }

    /**
     * The entries put after the device-info loop overwrite device-info keys of the same name, such
     * as "os". args[0] lists manifest meta-data keys whose values are copied to the top level as
     * strings. All meta-data also goes under "metadata", and all Cordova preferences go under
     * "preference". If args[0] is missing or is not an array, the exception skips both meta-data
     * loops but not the rest of the reply.
     */
    private void getInfo_after_oaid(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject returnObj = new JSONObject();
        JSONObject returnMetaData = new JSONObject();
        JSONObject returnCordovaPreference = new JSONObject();
        for (Map.Entry<String, String> dEntry : m_deviceInfo.entrySet()) {
            String k = dEntry.getKey();
            String v = dEntry.getValue();
            returnObj.put(k, v);
        }
        returnObj.put("udid", m_device_uuid);
        returnObj.put("channelName", m_channelName);
        returnObj.put("siteName", m_siteName);
        returnObj.put("contentRealm", m_contentRealm);
        returnObj.put("os", "android");

        try {
            PackageManager packageManager = cordova.getActivity().getApplicationContext().getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(m_android_package_name, PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            JSONArray keys = args.getJSONArray(0);
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                if (metaData.containsKey(key)) {
                    returnObj.put(key, metaData.get(key).toString());
                }
            }

            for (String key : metaData.keySet()) {
                Object value = metaData.get(key);
                // A value that JSONObject rejects, such as a NaN double, is skipped without
                // stopping the loop.
                try {
                    returnMetaData.put(key, value);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        for (Map.Entry<String, ?> dEntry : webView.getPreferences().getAll().entrySet()) {
            String k = dEntry.getKey();
            Object v = dEntry.getValue();
            returnCordovaPreference.put(k, v);
        }

        returnObj.put("metadata", returnMetaData);
        returnObj.put("preference", returnCordovaPreference);

        if (m_BootstrapData != null) {
            returnObj.put("bootstrapData", m_BootstrapData);
        }
        if (m_ServerAssistedClientInfo != null) {
            returnObj.put("ssaci", new JSONObject(m_ServerAssistedClientInfo));
        }

        callbackContext.success(returnObj);
    }

    /**
     * The sub-app ID is set on storage before AppStart is queued. It is also attached to crash
     * reports as AppID. A missing args[0] throws JSONException out of execute.
     */
    private void onSubAppStart(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String appID = args.getString(0);
        s_dataStorage.setSubAppID(appID);
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "AppStart");
        CrashReport.putUserData(cordova.getActivity().getApplicationContext(), "AppID", appID);
        callbackContext.success();
    }

    /**
     * args[0] must be an object with an "accountId" string. Otherwise the JSONException propagates
     * and no record is queued.
     */
    private void onLogin(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject param = args.getJSONObject(0);
        String accountID = param.getString("accountId");
        s_dataStorage.setAccountID(accountID);
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "Logon");
        callbackContext.success();
    }

    /**
     * args holds the event name, a flat object of properties and an optional priority. getString
     * turns numbers into text and nested objects into their JSON text. A priority of 0 or less, or
     * a missing one, uses the QueueRecord overload that takes no priority.
     */
    private void onPublicEvent(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String eventName = args.getString(0);
        JSONObject jobj = args.getJSONObject(1);
        int priority = args.optInt(2, 0);

        Map<String, String> props = new HashMap<>();
        Iterator<String> keys = jobj.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            props.put(key, jobj.getString(key));
        }

        if (priority > 0) {
            s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), eventName, props, priority);
        } else {
            s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), eventName, props);
        }

        callbackContext.success();
    }

    /**
     * The pause time is written first. onResume and the checkpoint tick measure the length of the
     * pause from it.
     */
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(cordova.getActivity().getApplicationContext());
        prefs.edit().putLong(PAUSE_TIME_PREF_KEY, System.currentTimeMillis()).apply();

        if ((s_dataStorage != null)) {
            RecordActive();
            s_dataStorage.FlushRecordQueue(cordova.getContext());
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if ((s_dataStorage != null)) {
            RecordActive();

            android.content.Context context = cordova.getActivity().getApplicationContext();
            android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);

            long pauseTime = prefs.getLong(PAUSE_TIME_PREF_KEY, 0);
            // A pause time of 0 or a missing one means no pause is pending, which counts as a
            // zero-length pause.
            long pauseDuration = (pauseTime > 0) ? (System.currentTimeMillis() - pauseTime) : 0;

            if (pauseDuration >= OFFLINE_THRESHOLD_MS) {
                stopCheckpointTimer();

                long prevSessionStart = prefs.getLong(SESSION_CACHE_START_PREF_KEY, 0);
                long prevSessionEnd = prefs.getLong(SESSION_CACHE_END_PREF_KEY, 0);
                ReportLastSessionIfPresent(context, prevSessionStart, prevSessionEnd, "foreground");

                prefs.edit()
                        .putLong(SESSION_CACHE_START_PREF_KEY, System.currentTimeMillis())
                        .putLong(SESSION_CACHE_END_PREF_KEY, 0L)
                        .putLong(PAUSE_TIME_PREF_KEY, 0L)
                        .apply();

                startCheckpointTimer(context);
            } else {
                prefs.edit().putLong(PAUSE_TIME_PREF_KEY, 0).apply();
            }
        }
    }

    /**
     * Quits the timer's HandlerThread, so it does not keep ticking after the plugin is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopCheckpointTimer();
    }

    /**
     * Each start creates a new HandlerThread after quitting the previous one, so at most one timer
     * thread belongs to this instance. The first tick comes 60 s after the start.
     */
    private void startCheckpointTimer(Context ctx) {
        stopCheckpointTimer();

        // 创建后台线程的Handler，避免阻塞主线程
        android.os.HandlerThread handlerThread = new android.os.HandlerThread("CheckpointTimer");
        handlerThread.start();
        final Handler handler = new Handler(handlerThread.getLooper());
        m_checkpointHandler = handler;

        m_checkpointRunnable = new Runnable() {
            @Override
            public void run() {
                android.content.SharedPreferences prefs =
                        android.preference.PreferenceManager.getDefaultSharedPreferences(ctx);

                long currentTime = System.currentTimeMillis();
                long pauseTime = prefs.getLong(PAUSE_TIME_PREF_KEY, 0);

                // The timer keeps ticking in the background. Once the pause reaches 5 minutes, the
                // session is reported as "background", its keys are removed and the timer stops
                // itself. The pause time stays, so a later onResume starts a new session and the
                // timer again, and finds no session start or end to report twice.
                if (pauseTime > 0) {
                    long pauseDuration = currentTime - pauseTime;
                    if (pauseDuration >= OFFLINE_THRESHOLD_MS) {
                        long sessionStart = prefs.getLong(SESSION_CACHE_START_PREF_KEY, 0);
                        long sessionEnd = prefs.getLong(SESSION_CACHE_END_PREF_KEY, 0);
                        ReportLastSessionIfPresent(ctx, sessionStart, sessionEnd, "background");
                        prefs.edit()
                                .remove(SESSION_CACHE_START_PREF_KEY)
                                .remove(SESSION_CACHE_END_PREF_KEY)
                                .apply();
                        stopCheckpointTimer();
                        return;
                    }
                }

                // The end is refreshed on every tick, so after a crash the stored end lags the
                // real end by at most one interval.
                prefs.edit().putLong(SESSION_CACHE_END_PREF_KEY, currentTime).apply();

                long sessionStart = prefs.getLong(SESSION_CACHE_START_PREF_KEY, 0);
                // A start of 0 means the keys were removed or never set. The tick starts a session
                // now and reports nothing this time.
                if (sessionStart == 0) {
                    prefs.edit().putLong(SESSION_CACHE_START_PREF_KEY, currentTime).apply();
                } else if (s_dataStorage != null) {
                    long currentTimeSeconds = currentTime / 1000;

                    Calendar sessionStartCal = Calendar.getInstance();
                    sessionStartCal.setTimeInMillis(sessionStart);
                    Calendar currentCal = Calendar.getInstance();
                    currentCal.setTimeInMillis(currentTime);

                    // Example: a session started at 23:58 and a tick at 00:00 fall on different
                    // days, so the span is reported as "cross_midnight" and a new session starts
                    // at the tick time. Comparing the year as well handles the move from the last
                    // day of one year to the first day of the next.
                    boolean crossMidnight = (sessionStartCal.get(Calendar.DAY_OF_YEAR) !=
                            currentCal.get(Calendar.DAY_OF_YEAR) ||
                            sessionStartCal.get(Calendar.YEAR) !=
                                    currentCal.get(Calendar.YEAR));

                    // Periodic reports only while the install is younger than MIN_FIRST_LAUNCH_AGE_SECONDS
                    boolean longSession = false;
                    long firstLaunchTime = prefs.getLong(FIRST_LAUNCH_TIME_PREF_KEY, 0);
                    // Example: an install 1 day old (86400 s, under 259200) with a session 31
                    // minutes old gives a "periodic" report. With an install 4 days old, periodic
                    // reports stop. With no first-launch time stored, they never happen.
                    if (firstLaunchTime > 0) {
                        long installAgeSeconds = currentTimeSeconds - firstLaunchTime;
                        if (installAgeSeconds >= MIN_FIRST_LAUNCH_AGE_SECONDS) {
                            longSession = false;
                        } else {
                            long sessionAge = currentTime - sessionStart;
                            longSession = (sessionAge >= MIN_SESSION_DURATION_MS);
                        }
                    }

                    boolean shouldReport = crossMidnight || longSession;
                    String sessionType = crossMidnight ? "cross_midnight" :
                            (longSession ? "periodic" : "");

                    if (shouldReport) {
                        ReportLastSessionIfPresent(ctx, sessionStart, currentTime, sessionType);

                        // After a report, the end is reset to 0 and the start moves to now. Each
                        // 30-minute or midnight span is then reported once.
                        prefs.edit()
                                .putLong(SESSION_CACHE_END_PREF_KEY, 0)
                                .putLong(SESSION_CACHE_START_PREF_KEY, currentTime)
                                .apply();
                    }
                }

                // stopCheckpointTimer nulls the handler and a restart replaces it, which stops the
                // rescheduling on this one.
                if (m_checkpointHandler == handler) {
                    handler.postDelayed(this, CHECKPOINT_INTERVAL_MS);
                }
            }
        };

        m_checkpointHandler.postDelayed(m_checkpointRunnable, CHECKPOINT_INTERVAL_MS);
    }

    /**
     * removeCallbacksAndMessages drops the queued tick, and quitSafely ends the thread once
     * messages already due have run. Setting the handler to null makes a tick that is still
     * running skip its repost. Calling this twice is harmless, and the tick calls it from its own
     * thread.
     */
    private void stopCheckpointTimer() {
        if (m_checkpointHandler != null) {
            m_checkpointHandler.removeCallbacksAndMessages(null);
            m_checkpointHandler.getLooper().quitSafely();
            m_checkpointHandler = null;
        }
        m_checkpointRunnable = null;
    }

    /**
     * Queued only when both times are non-zero. Millisecond times are cut to whole seconds, for
     * example 1000500 ms becomes "1000". The record has priority 1.
     */
    private void ReportLastSessionIfPresent(Context ctx, long startMillis, long endMillis, String type) {
        if (startMillis > 0 && endMillis > 0 && s_dataStorage != null) {
            Map<String, String> props = new HashMap<>();
            props.put("startTime", String.valueOf(startMillis / 1000));
            props.put("endTime", String.valueOf(endMillis / 1000));
            props.put("type", type);
            s_dataStorage.QueueRecord(ctx, "SessionEnd", props, 1);
        }
    }

    /**
     * Queues at most one Active record per day-of-year number, 1 to 366. The year is not compared.
     * Any call after pluginInitialize counts, whether it comes from a JavaScript action, a pause
     * or a resume.
     */
    private void RecordActive() {
        Context context = cordova.getActivity().getApplicationContext();

        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        int lastReportDay = prefs.getInt(LAST_ACTIVE_RECORD_PREF_KEY, -1);

        Calendar cal = Calendar.getInstance();
        int curDay = cal.get(Calendar.DAY_OF_YEAR);

        if (lastReportDay != curDay) {
            s_dataStorage.QueueRecord(context, "Active");
            prefs.edit().putInt(LAST_ACTIVE_RECORD_PREF_KEY, curDay).apply();
        }
    }

    /**
     * Read precedence is the internal file, then the preference, then the external file. A new ID
     * is generated only when all three are missing. Each missing copy is then written with the
     * chosen value, so any single surviving copy restores the others. The 16 bytes are returned as
     * 32 lowercase hex characters.
     */
    private String getUniqueID(CordovaInterface cordova, Map<String, String> deviceInfo) {

        android.content.Context context = cordova.getActivity().getApplicationContext();
        File extIDFile = GetUUIDStorageFile();
        String internalStorageDir = context.getFilesDir().getAbsolutePath();
        String internalFilePath = internalStorageDir + File.separator + PRIVATE_ID_FILE_NAME;
        File internalIDFile = new File(internalFilePath);

        byte[] internalID = tryReadIDFromFile(internalIDFile);
        byte[] externalID = tryReadIDFromFile(extIDFile);
        byte[] prefID = tryReadIDFromPref(context, PRIVATE_ID_PREF_KEY);

        byte[] buffer = null;
        if (internalID != null) {
            buffer = internalID;
        } else if (prefID != null) {
            buffer = prefID;
        } else if (externalID != null) {
            buffer = externalID;
        }

        if (buffer == null) {
            buffer = GenerateDeviceID(context, deviceInfo);
        }

        if (internalID == null) {
            tryWriteIDToFile(buffer, internalIDFile);
        }

        if (prefID == null) {
            tryWriteIDToPref(context, buffer, PRIVATE_ID_PREF_KEY);
        }

        if (externalID == null) {
            tryWriteIDToFile(buffer, extIDFile);
        }

        return byte2Hex(buffer);
    }

    /**
     * Returns the ID only when one read yields exactly 16 bytes. A shorter file, a read error, a
     * missing file or an unreadable file gives null. A buffer equal to a fresh 16-byte array also
     * counts as no ID. Arrays.equals with a null buffer is false, so a null result stays null.
     */
    private byte[] tryReadIDFromFile(File idFile) {
        byte[] buffer = null;
        if (idFile != null && idFile.exists() && idFile.canRead()) {
            try {
                FileInputStream in = new FileInputStream(idFile);
                buffer = new byte[16];
                int bytes_read = in.read(buffer, 0, 16);
                in.close();
                if (16 != bytes_read) {
                    buffer = null;
                }
            } catch (IOException e) {
                buffer = null;
            }
        }
        byte[] empty_buffer = new byte[16];
        if (Arrays.equals(buffer, empty_buffer)) {
            buffer = null;
        }
        return buffer;
    }

    /**
     * createNewFile succeeds only when the file did not exist before, so an existing file is never
     * overwritten, even one the read step rejected. Errors while creating the directory or writing
     * are ignored.
     */
    private void tryWriteIDToFile(byte[] buffer, File idFile) {
        if (idFile != null) {

            try {
                String fileLocation = idFile.getParent();
                File fileDir = new File(fileLocation);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                if (fileDir.exists() && idFile.createNewFile()) {
                    FileOutputStream out = new FileOutputStream(idFile);
                    out.write(buffer);
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the Base64 string and accepts it only when it decodes to 16 bytes. Malformed Base64
     * throws IllegalArgumentException, which is caught, and the result is null.
     */
    private byte[] tryReadIDFromPref(android.content.Context context, String key) {
        byte[] bytes = null;
        try {
            android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
            String input = prefs.getString(PRIVATE_ID_PREF_KEY, null);
            if (null != input) {
                bytes = android.util.Base64.decode(input, android.util.Base64.DEFAULT);
                if (bytes.length != 16) {
                    bytes = null;
                }
            }
        } catch (Exception e) {

        }
        return bytes;
    }

    /**
     * commit writes synchronously, so the preference copy is on disk before getUniqueID returns.
     */
    private void tryWriteIDToPref(android.content.Context context, byte[] bytes, String key) {
        try {
            android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                String b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
                editor.putString(key, b64);
                editor.commit();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Adding 0x100 forces three hex digits, and the first one is then dropped, which keeps a
     * leading zero. Example: 0x0A gives 266, that is "10a", which becomes "0a". 0xFF gives 511,
     * that is "1ff", which becomes "ff".
     */
    private String byte2Hex(byte[] buffer) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte aBuffer : buffer) {
            String hexString = Integer.toString((aBuffer & 0xff) + 0x100, 16).substring(1);
            stringBuilder.append(hexString);
        }
        return stringBuilder.toString();
    }

    /**
     * Returns null when external storage is not mounted. getUniqueID then skips the external copy
     * for both reading and writing.
     */
    private File GetUUIDStorageFile() {

        String sdcardState = android.os.Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(sdcardState)) {
            String sdcardDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
            String filePath = sdcardDir + File.separator + "tencent" + File.separator + ID_FILE_NAME;
            return new File(filePath);
        }
        return null;
    }

    /**
     * Gives the 16-byte MD5 digest as 32 lowercase hex characters through byte2Hex.
     */
    private String md5Hex(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        return byte2Hex(md.digest(data));
    }

    /**
     * Returns the 16-byte MD5 digest of the UTF-8 bytes, or null only when the MD5 algorithm is
     * unavailable.
     */
    private byte[] hashString(String string_to_hash) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = string_to_hash.getBytes(StandardCharsets.UTF_8);
            return md.digest(buffer);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * The ID is derived from TalkingData's device ID, so the same input gives the same 16 bytes.
     * Random bytes are used only when hashing returns null.
     */
    private byte[] GenerateDeviceID(android.content.Context context, Map<String,String> deviceInfo) {
        String id = GetDeviceIDFromTD(context);
        byte[] buffer = hashString(id);
        if (null == buffer) buffer = GenerateRandomID(context);
        return buffer;
    }

    private String GetDeviceIDFromTD(android.content.Context context) {
        return TalkingDataSDK.getDeviceId(context);
    }

    /**
     * On Android O and later, the strong SecureRandom is tried first, with the default one as a
     * fallback. The result is 16 random bytes.
     */
    private byte[] GenerateRandomID(android.content.Context context) {
        SecureRandom secRandom = null;

        byte[] buffer = new byte[16];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                secRandom = SecureRandom.getInstanceStrong();
            } catch (NoSuchAlgorithmException ignored) {
            }
        }
        if (secRandom == null) secRandom = new SecureRandom();
        secRandom.nextBytes(buffer);
        return buffer;
    }

    /**
     * IMEI and android_id are gathered only below Android Q. The unique ID is resolved before the
     * model, OS, software, locale and advertising-ID fields are added.
     */
    private Map<String, String> getDeviceInfo(CordovaInterface cordova) {
        Map<String, String> deviceInfo = new HashMap<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            GetIMEI(deviceInfo);
        }

        String device_uuid = getUniqueID(cordova, deviceInfo);
        deviceInfo.put("uuid", device_uuid);

        getDeviceModelInfo(deviceInfo);
        getDeviceOSInfo(deviceInfo);
        getSoftwareEnv(deviceInfo);
        getUserPref(deviceInfo);
        getAAID(deviceInfo);

        return deviceInfo;
    }

    /**
     * The hardware serial is read only on Android O through P with READ_PHONE_STATE granted, and
     * through Build.SERIAL below O. On Q and later it is left out. The placeholder "unknown" is
     * dropped. Display size comes in pixels for the current rotation, so width and height swap
     * between portrait and landscape.
     */
    private void getDeviceModelInfo(Map<String, String> deviceInfo) {
        if (!Build.MANUFACTURER.isEmpty())
            deviceInfo.put("manufacturer", Build.MANUFACTURER);

        if (!Build.MODEL.isEmpty())
            deviceInfo.put("model", Build.MODEL);

        String hwserial = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean withPhonePermisson = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                withPhonePermisson = hasPermission(Manifest.permission.READ_PHONE_STATE);
            }
            try {
                if (withPhonePermisson)
                    hwserial = Build.getSerial();
            } catch (SecurityException e) {
            }
        } else {
            hwserial = Build.SERIAL;
        }

        if (null != hwserial && !hwserial.equals("unknown"))
            deviceInfo.put("hw_serial", hwserial);


        android.view.Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();
        android.graphics.Point outPoint = new android.graphics.Point();
        display.getSize(outPoint);
        int display_width = outPoint.x;
        int display_height = outPoint.y;
        deviceInfo.put("displayWidth", Integer.toString(display_width));
        deviceInfo.put("displayHeight", Integer.toString(display_height));

    }


    /**
     * The release string and the numeric API level are recorded as they are, for example "os_api"
     * "29" on Android 10.
     */
    private void getDeviceOSInfo(Map<String, String> deviceInfo) {
        deviceInfo.put("os_release", Build.VERSION.RELEASE);
        deviceInfo.put("os_api", Integer.toString(Build.VERSION.SDK_INT));
    }

    /**
     * On Android O and later the WebView package comes from the public API, and below O from
     * WebViewFactory through reflection. Any failure leaves WebviewVer out. installFrom is added
     * only when the installer name is non-empty.
     */
    private void getSoftwareEnv(Map<String, String> deviceInfo) {
        try {
            PackageInfo webViewInfo = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                webViewInfo = WebView.getCurrentWebViewPackage();
            } else {
                Class WebViewFactory = Class.forName("android.webkit.WebViewFactory");
                Method getPackageInfoMethod = WebViewFactory.getMethod("getLoadedPackageInfo");
                webViewInfo = (PackageInfo) getPackageInfoMethod.invoke(null);
            }
            String webviewVer = webViewInfo.versionName;
            deviceInfo.put("WebviewVer", webviewVer);
        } catch (Exception e) {
            // ignores
        }

        String installFrom = getInstallerPackageName();
        if (installFrom != null) {
            deviceInfo.put("installFrom", installFrom);
        }

    }


    /**
     * Collects the IMEI, or the MEID when there is no IMEI (an all-zero MEID is dropped), along
     * with android_id, MCC and MNC, and the carrier and SIM country codes. The operator code is
     * split after three digits, for example "12345" gives MCC "123" and MNC "45". Codes of three
     * characters or fewer are skipped. On Android R and later, the first modem slot with a
     * non-empty network country wins.
     */
    private void GetIMEI(Map<String, String> deviceInfo) {
        TelephonyManager tmobj = (TelephonyManager) cordova.getActivity()
                .getSystemService(android.content.Context.TELEPHONY_SERVICE);

        String imeiOrMeid = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                imeiOrMeid = tmobj.getDeviceId();
            } else {
                imeiOrMeid = tmobj.getImei();
                if (null == imeiOrMeid) {
                    imeiOrMeid = tmobj.getMeid();
                    if ("000000000000000".equals(imeiOrMeid))
                        imeiOrMeid = null;
                }
            }
        } catch (SecurityException e) {
            imeiOrMeid = null;
        }

        String android_id = null;
        try {
            android_id = Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            android_id = null;
        }

        String mcc = null, mnc = null;
        try {
        String networkOperator = null;
            // The SIM operator is used only when the SIM is ready, and the network operator is the
            // fallback.
            if (TelephonyManager.SIM_STATE_READY == tmobj.getSimState()) {
                networkOperator = tmobj.getSimOperator();
            }
            if (null == networkOperator) {
                networkOperator = tmobj.getNetworkOperator();
            }

        if (null != networkOperator && networkOperator.length() > 3) {
            mcc = networkOperator.substring(0, 3);
            mnc = networkOperator.substring(3);
        }
        } catch (Exception e) {

        }

        String networkCountryCode = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int phoneCount = tmobj.getActiveModemCount();
            for (int i = 0; i < phoneCount; i++) {
                String cc = tmobj.getNetworkCountryIso(i);
                if (cc != null && !cc.isEmpty()) {
                    deviceInfo.put("CarrierCountryCode", cc.toUpperCase());
                    break;
                }
            }
        } else {
            networkCountryCode = tmobj.getNetworkCountryIso();
            if (networkCountryCode != null && !networkCountryCode.isEmpty()) {
                deviceInfo.put("CarrierCountryCode", networkCountryCode.toUpperCase());
            }
        }
        String simCountryCode = tmobj.getSimCountryIso();
        if (null != simCountryCode && !simCountryCode.isEmpty()) deviceInfo.put("SimCountryCode", simCountryCode.toUpperCase());

        if (imeiOrMeid != null) deviceInfo.put("imei", imeiOrMeid);

        if (android_id != null) deviceInfo.put("android_id", android_id);

        if (mcc != null) {
            deviceInfo.put("MCC", mcc);
            deviceInfo.put("MNC", mnc);
        }
    }

    /**
     * Uses the country of the first configured locale. It is kept only when it has exactly two
     * letters, so empty or other-length region codes are skipped.
     */
    private void getUserPref(Map<String, String> deviceInfo) {

        String countryCode = cordova.getContext().getResources().getConfiguration().getLocales().get(0).getCountry();

        if (countryCode.length() == 2) {
            deviceInfo.put("countryCode", countryCode.toUpperCase());
        }

    }


    /**
     * The hardware address of the wlan0 interface is tried first. WifiManager is the fallback, but
     * only with ACCESS_WIFI_STATE granted and Wi-Fi enabled. The do-while(false) lets each check
     * break straight to the final validation. The all-zero address, addresses starting 02:00:00:,
     * and anything not matching macPattern give null.
     */
    String getMac(Context ctx) {

        String macStr = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iF = interfaces.nextElement();

                String interfaceName = iF.getName();
                if (!interfaceName.equalsIgnoreCase("wlan0")) continue;

                byte[] addr = null;
                try {
                    addr = iF.getHardwareAddress();
                } catch (SocketException e) {
                }

                if (addr == null || addr.length == 0) {
                    continue;
                }
                StringBuilder buf = new StringBuilder();
                for (byte b : addr) {
                    // %02X on a byte prints its unsigned value, so -1 becomes "FF" and not a
                    // longer negative form. The trailing colon is removed below.
                    buf.append(String.format("%02X:", b));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                macStr = buf.toString();
                break;
            }
        } catch (Exception e) {
            macStr = null;
        }

        do {
            try {
                WifiManager wifiMan = null;
                WifiInfo wifiInf = null;
                String macAddr = null;
                if (macStr != null) break;
                if (!hasPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
                    break;
                }

                wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                if (!wifiMan.isWifiEnabled()) {
                    break;
                }

                wifiInf = wifiMan.getConnectionInfo();

                if (wifiInf == null) break;

                macAddr = wifiInf.getMacAddress();
                if (macAddr != null) macStr = macAddr;
            } catch (Exception e) {
                macStr = null;
            }
        } while (false);

        if (macStr != null) {
            macStr = macStr.toUpperCase();
            if (macStr.equals("00:00:00:00:00:00") || macStr.startsWith("02:00:00:")) {
                macStr = null;
            } else {
                boolean valid_mac = macPattern.matcher(macStr).matches();
                if (!valid_mac) {
                    macStr = null;
                }
            }
        }
        return macStr;
    }

    /**
     * Google Play services is reached through reflection, so the class is needed only at run time.
     * Without it, the exception is logged and no aaid is recorded. aaidLimited is "1" when
     * limit-ad-tracking is enabled.
     */
    private void getAAID(Map<String, String> deviceInfo) {
        String aaid = null;
        try {
            Class clsAdidClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method mthdGetAdIdInfo = clsAdidClient.getMethod("getAdvertisingIdInfo", android.content.Context.class);
            Object adinfObj = mthdGetAdIdInfo.invoke(null, cordova.getActivity().getApplicationContext());
            Method mthdGetAaid = adinfObj.getClass().getMethod("getId");
            Method mthdIsLimitAdTracking = adinfObj.getClass().getMethod("isLimitAdTrackingEnabled");
            aaid = (String) mthdGetAaid.invoke(adinfObj);
            Boolean isLimitAdTracking = (Boolean) mthdIsLimitAdTracking.invoke(adinfObj);
            if (null != aaid && aaid.length() > 0) {
                deviceInfo.put("aaid", aaid);
                deviceInfo.put("aaidLimited", isLimitAdTracking ? "1" : "0");
            }
        } catch (Exception e) {
            Log.d(TAG, "google env not present,no aaid collected");
        }
    }

    /**
     * Checks the grant status of this app's own package through PackageManager, not the runtime
     * check on the activity.
     */
    boolean hasPermission(String permission) {
        Context ctx = cordova.getActivity().getApplicationContext();
        PackageManager pm = ctx.getPackageManager();
        return (pm.checkPermission(permission, m_android_package_name)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Replies 1 when PackageManager finds the package and 0 when it throws, for example
     * NameNotFoundException. On Android 11 and later, a package hidden by package-visibility rules
     * also gives 0.
     */
    void isPackageInstalled(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String packageName = args.getString(0);

        int installed = 0;
        try {
            PackageInfo p = this.cordova.getContext().getPackageManager().getPackageInfo(packageName, 0);
            if (p != null) {
                installed = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        callbackContext.success(installed);
    }

    /**
     * Replies with a two-element array: the class name of the ApplicationInfo object, then an
     * object of its public field values by name, static fields included. A field whose value
     * JSONObject rejects is skipped.
     */
    private void getInfoEx(JSONArray args, CallbackContext callbackContext) {
        JSONArray result = new JSONArray();
        JSONObject pack = new JSONObject();
        ApplicationInfo appInfo = cordova.getContext().getApplicationInfo();
        result.put(appInfo.getClass().getName());
        Field[] appInfoFields = appInfo.getClass().getFields();
        for (Field item : appInfoFields) {
            if (item.isEnumConstant()) {
                continue;
            }
            try {
                Object v = item.get(appInfo);
                pack.put(item.getName(), v);
            } catch (IllegalAccessException e) {
            } catch (JSONException e) {
            }
        }
        result.put(pack);
        callbackContext.success(result);
    }

    /**
     * An installer name that is empty or unavailable comes back as null, and the caller then
     * leaves installFrom out.
     */
    private String getInstallerPackageName() {
        String strPackageName = null;
        try {
            strPackageName =
                    cordova.getContext().getPackageManager()
                            .getInstallerPackageName(
                                    cordova.getContext().getPackageName());
        } catch (Exception e) {

        }
        if (null != strPackageName && strPackageName.isEmpty())
            strPackageName = null;
        return strPackageName;
    }

    /**
     * Opens the system uninstall dialog for this app itself and ignores args. Success is sent as
     * soon as the dialog is started, before the user answers.
     */
    private void uninstallPackage(JSONArray args, CallbackContext callbackContext) {
        String packageName = cordova.getContext().getPackageName();
        // 通过intent卸载应用
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        cordova.getContext().startActivity(intent);
        callbackContext.success();
    }

    /**
     * args[0] is Base64 of one or more certificates, which CertificateFactory reads in sequence.
     * Each one is returned re-encoded as Base64 DER, and Base64.DEFAULT adds line breaks. A JSON
     * or certificate error still replies OK, with the certificates collected so far.
     */
    private void certParse(JSONArray args, CallbackContext callbackContext) {

        JSONArray resultArr = new JSONArray();
        try {
            String certsBase64 = args.getString(0);

            byte[] decoded = android.util.Base64.decode(certsBase64, android.util.Base64.DEFAULT);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bis = new ByteArrayInputStream(decoded);
            Collection<? extends java.security.cert.Certificate> certs = cf.generateCertificates(bis);
            for (java.security.cert.Certificate cert : certs) {
                System.out.println(cert);
                byte[] der = cert.getEncoded();
                String b64der = android.util.Base64.encodeToString(der, android.util.Base64.DEFAULT);
                resultArr.put(b64der);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, resultArr));
        return;
    }

}

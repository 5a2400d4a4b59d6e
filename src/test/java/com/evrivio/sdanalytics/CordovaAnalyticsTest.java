/*
 * Runs the app under Robolectric against a local HTTPS server that plays both the bootstrap host
 * and the report address. Set-up creates a self-signed EC certificate once with the JDK's keytool.
 * It installs a JDK TLS context trusting that certificate as the default for HttpsURLConnection,
 * and points the app's SD_BOOTSTRAP_SERVER meta-data at the server. The report handler collects
 * each accepted record, so tests assert on what actually arrived. await and until poll by idling
 * the main looper and sleeping, so work on the sender thread and the server threads can progress
 * between checks.
 */
package com.evrivio.sdanalytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zenrovia.escape.wjmj.App;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Serves the bootstrap file and the report address over https from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt's EC parameters break the JDK's TLS set-up

public class CordovaAnalyticsTest {
    private static final char[] PW = "secret".toCharArray();
    /**
     * Static so that keytool runs once per JVM; the same store is both the server's key material
     * and the client's trust store.
     */
    private static KeyStore keys;
    private final List<JSONObject> records = new ArrayList<>();
    /**
     * Volatile because the server's handler threads read the statuses and posts is changed there;
     * posts counts every POST to /report, including rejected ones.
     */
    private volatile int bootstrapStatus = 200, reportStatus = 200, posts;
    private HttpsServer server;
    private SSLSocketFactory savedFactory;
    private SharedPreferences prefs;
    private Application context;

    @Before
    public void serve() throws Exception {
        if (keys == null) {
            File store = File.createTempFile("server", ".p12");
            // Only the unique temp name is kept; keytool writes the store itself at that path.
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "s", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "secret")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            assertEquals(0, keytool.waitFor());
            keys = KeyStore.getInstance("PKCS12", "SUN");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, PW);
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PW);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        // Trusting the same store means the client accepts exactly the server's own self-signed
        // certificate.
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Saved so that stop can restore the default and later tests do not keep this trust setup.
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // Port 0 picks a free port; host captures the real one, and both the meta-data and the
        // reportUrl use it.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String host = "127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/bootstrap/wjmj.json", ex -> {
            // The header value is percent-encoded; getInfo is expected to answer it decoded as an
            // object, with region "x y".
            ex.getResponseHeaders().add("ssaci", "zone=cn&region=x%20y");
            reply(ex, bootstrapStatus, "{\"reportUrl\":\"https://" + host + "/report\"}");
        });
        server.createContext("/report", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The lock covers posts and records together, because sent() reads records from the
            // test thread.
            synchronized (records) {
                posts++;
                try {
                    JSONArray sent = new JSONArray(body);
                    // Records are kept only when the reply will be 200, so a 500 reply counts a
                    // post but records nothing.
                    for (int i = 0; reportStatus == 200 && i < sent.length(); i++) {
                        records.add(sent.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            reply(ex, reportStatus, "");
        });
        server.start();
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("SD_BOOTSTRAP_SERVER", host);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @After
    public void stop() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
    }

    private static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // In HttpServer a length of -1 means no body, while 0 would mean a chunked body, so empty
        // replies use -1.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs main looper tasks due within the next 10 ms, then sleeps so the sender and server
     * threads get time.
     */
    private static void step() throws InterruptedException {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        Thread.sleep(10);
    }

    /**
     * Returns a copy filtered by event name, taken under the lock so the server thread can keep
     * adding.
     */
    private List<JSONObject> sent(String event) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (records) {
            for (JSONObject r : records) if (r.optString("event").equals(event)) found.add(r);
        }
        return found;
    }

    /** The first record of the event (whose props pass the check) that reached the report address. */
    private JSONObject await(String event, Predicate<JSONObject> props) throws Exception {
        // Polls for up to 15 s and returns the first matching record; on timeout the error lists
        // everything received.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; step()) {
            for (JSONObject r : sent(event)) if (props.test(r.getJSONObject("props"))) return r;
        }
        throw new AssertionError(event + " not sent; sent: " + records);
    }

    private static void until(java.util.function.BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); step()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private JSONObject await(String event) throws Exception {
        return await(event, p -> true);
    }

    /**
     * Waits up to 10 s for the call's result, requires status OK and parses the message as a JSON
     * object.
     */
    private static JSONObject answer(App.Calls calls) throws Exception {
        PluginResult result = calls.await(10000);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    private static Predicate<JSONObject> type(String type) {
        return p -> p.optString("type").equals(type);
    }

    @Test
    public void startQueuesDeviceInfoActiveAndLastSessionAndSendsThem() throws Exception {
        // Session times are stored in ms and expected in seconds as strings: 1000000 gives "1000"
        // and 2000000 gives "2000".
        prefs.edit().putLong("xd.lobby.sessionstart", 1_000_000L).putLong("xd.lobby.sessionend", 2_000_000L).commit();
        App app = App.start();
        JSONObject session = await("SessionEnd", type("startup"));
        assertEquals("1000", session.getJSONObject("props").getString("startTime"));
        assertEquals("2000", session.getJSONObject("props").getString("endTime"));
        JSONObject info = await("DeviceInfo");
        assertEquals("android", info.getJSONObject("props").getString("os"));
        assertEquals("1", info.getJSONObject("props").getString("launchCount"));
        assertEquals(info.getString("deviceID"), info.getJSONObject("props").getString("uuid"));
        assertEquals("official", info.getString("channel"));
        assertEquals("zenrovia", info.getString("site"));
        await("Active");

        // a later start keeps the device id and counts the launch; no session to report this time
        app.controller.pause().stop().destroy();
        App.start();
        JSONObject again = await("DeviceInfo", p -> p.optString("launchCount").equals("2"));
        assertEquals(info.getString("deviceID"), again.getString("deviceID"));
        assertEquals(1, sent("SessionEnd").size());
    }

    @Test
    public void getInfoAnswersDeviceInfoAskedMetaDataAndPreferences() throws Exception {
        App app = App.start();
        // Extra arguments name meta-data keys: a known key is answered at top level, and an
        // unknown one ("Nope") is left out.
        JSONObject info = answer(app.call("CordovaAnalytics", "getInfo", new JSONArray().put("LobbySiteName").put("Nope")));
        assertTrue(info.getString("udid").matches("[0-9a-f]{32}"));
        assertEquals("official", info.getString("channelName"));
        assertEquals("zenrovia", info.getString("siteName"));
        assertEquals("cn", info.getString("contentRealm"));
        assertEquals("android", info.getString("os"));
        assertEquals("zenrovia", info.getString("LobbySiteName"));
        assertFalse(info.has("Nope"));
        assertEquals("wjmj", info.getJSONObject("metadata").getString("SD_BOOTSTRAP_NAME"));
        assertEquals("wxd930ea5d5a258f4f", info.getJSONObject("preference").getString("wechatappid"));

        // without the key list the meta-data block is skipped; the bootstrap reply's header is an object
        until(() -> prefs.contains(CordovaAnalytics.BOOTSTRAP_DATA_KEY));
        info = answer(app.call("CordovaAnalytics", "getInfo"));
        assertEquals(0, info.getJSONObject("metadata").length());
        assertEquals("official", info.getString("channelName"));
        assertEquals("x y", info.getJSONObject("ssaci").getString("region"));
    }

    @Test
    public void isPackageInstalledAnswersOneOrZero() throws Exception {
        App app = App.start();
        // The answer is the string "1" or "0", not a boolean.
        assertEquals("1", app.call("CordovaAnalytics", "isPackageInstalled", context.getPackageName()).last().getMessage());
        assertEquals("0", app.call("CordovaAnalytics", "isPackageInstalled", "no.such.app").last().getMessage());
    }

    @Test
    public void subAppLoginAndPublicEventsQueueTheirRecords() throws Exception {
        App app = App.start();
        await("DeviceInfo");
        for (App.Calls calls : new App.Calls[]{
                app.call("CordovaAnalytics", "onSubAppStart", "sub7"),
                app.call("CordovaAnalytics", "onLogin", new JSONObject().put("accountId", "acc9")),
                app.call("CordovaAnalytics", "onPublicEvent", "level", new JSONObject().put("n", 3), 0)}) {
            assertEquals(PluginResult.Status.OK.ordinal(), calls.last().getStatus());
        }
        // priority 0 waits in the queue; priority 2 sends it all at once
        for (int i = 0; i < 50; i++) step();
        assertTrue(sent("level").isEmpty());
        app.call("CordovaAnalytics", "onPublicEvent", "buy", new JSONObject().put("sku", "gem"), 2);
        assertEquals("gem", await("buy").getJSONObject("props").getString("sku"));
        assertEquals("3", await("level").getJSONObject("props").getString("n"));
        assertEquals("sub7", await("AppStart").getString("subAppID"));
        JSONObject logon = await("Logon");
        assertEquals("acc9", logon.getString("accountID"));
        assertEquals("sub7", logon.getString("subAppID"));

        // An onLogin without accountId throws JSONException straight out of the call instead of
        // answering an error.
        try {
            app.call("CordovaAnalytics", "onLogin", new JSONObject());
            throw new AssertionError("no accountId accepted");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void recordsStayQueuedWithoutAddressOrWhenTheSendFails() throws Exception {
        // With bootstrap 404 no data is stored, so there is no report address and even a priority
        // 1 event makes no POST.
        bootstrapStatus = 404;
        App app = App.start();
        app.call("CordovaAnalytics", "onPublicEvent", "first", new JSONObject(), 1);
        for (int i = 0; i < 100; i++) step();
        assertNull(prefs.getString(CordovaAnalytics.BOOTSTRAP_DATA_KEY, null));
        assertEquals(0, posts);

        // the next start stores the bootstrap data for the first time and flushes the queue
        bootstrapStatus = 200;
        reportStatus = 500;
        app.controller.pause().stop().destroy();
        app = App.start();
        // The first POST gets 500, so nothing is recorded and the records must stay queued for the
        // next flush.
        until(() -> posts > 0);
        assertTrue(sent("first").isEmpty());
        reportStatus = 200;
        // With the report status back at 200, pause triggers the flush that finally delivers
        // "first".
        app.controller.pause();
        await("first");
        await("DeviceInfo");
        app.controller.resume();
        app.call("CordovaAnalytics", "onPublicEvent", "second", new JSONObject(), 0);
        app.controller.pause();
        await("second");
        // Exactly one "first" shows that the failed send removed nothing and the successful one
        // removed what it sent.
        assertEquals(1, sent("first").size());
    }

    @Test
    public void pauseFlushesAndResumeAfterFiveMinutesReportsTheSession() throws Exception {
        App app = App.start();
        await("DeviceInfo");
        app.call("CordovaAnalytics", "onPublicEvent", "queued", new JSONObject(), 0);
        app.controller.pause();
        await("queued");

        // A pause 1 minute earlier only resets pausetime to 0; a pause 6 minutes earlier reports
        // the stored session as "foreground", with 5000000 ms giving "5000".
        prefs.edit().putLong("xd.lobby.pausetime", System.currentTimeMillis() - 60_000).commit();
        app.controller.resume();
        assertEquals(0, prefs.getLong("xd.lobby.pausetime", -1));
        app.controller.pause();
        prefs.edit().putLong("xd.lobby.pausetime", System.currentTimeMillis() - 6 * 60_000)
                .putLong("xd.lobby.sessionstart", 5_000_000L).putLong("xd.lobby.sessionend", 6_000_000L).commit();
        app.controller.resume();
        JSONObject session = await("SessionEnd", type("foreground"));
        assertEquals("5000", session.getJSONObject("props").getString("startTime"));
        assertEquals("6000", session.getJSONObject("props").getString("endTime"));
        // One SessionEnd in total confirms that the 1 minute resume reported nothing.
        assertEquals(1, sent("SessionEnd").size());
    }

    @Test
    public void minuteCheckpointsReportLongMidnightAndBackgroundSessions() throws Exception {
        App app = App.start();
        await("DeviceInfo");
        long now = System.currentTimeMillis();
        // an install older than three days reports no long session
        prefs.edit().putLong(CordovaAnalytics.FIRST_LAUNCH_TIME_PREF_KEY, now / 1000 - 4 * 86400)
                .putLong("xd.lobby.sessionstart", now - 31 * 60_000).commit();
        tick();
        prefs.edit().putLong(CordovaAnalytics.FIRST_LAUNCH_TIME_PREF_KEY, now / 1000)
                .putLong("xd.lobby.sessionstart", now - 32 * 60_000).commit();
        tick();
        assertEquals(String.valueOf((now - 32 * 60_000) / 1000),
                await("SessionEnd", type("periodic")).getJSONObject("props").getString("startTime"));
        restarted();
        // A session that started 25 hours ago is reported as "cross_midnight" at the next
        // checkpoint.
        prefs.edit().putLong("xd.lobby.sessionstart", now - 25 * 3600_000L).commit();
        tick();
        await("SessionEnd", type("cross_midnight"));
        restarted();
        tick(); // writes the new session's end
        app.controller.pause();
        // Paused with pausetime 6 minutes back, the checkpoint reports "background" and removes
        // the session start.
        prefs.edit().putLong("xd.lobby.pausetime", now - 6 * 60_000).commit();
        tick();
        await("SessionEnd", type("background"));
        assertFalse(prefs.contains("xd.lobby.sessionstart"));
        // back in the foreground: a new session and its checkpoints, nothing reported twice
        app.controller.resume();
        assertTrue(prefs.contains("xd.lobby.sessionstart"));
        tick();
        // Three SessionEnds (periodic, cross_midnight, background) means the resumed session's
        // checkpoint reported nothing again.
        assertEquals(3, sent("SessionEnd").size());
    }

    /** The next minute's checkpoint, once it has written the session end or restarted the session. */
    private void tick() throws Exception {
        // Each pass advances the main looper by 60 s of virtual time and stops once either session
        // value changes; a 15 s real-time limit keeps it from hanging.
        long start = prefs.getLong("xd.lobby.sessionstart", 0), end = prefs.getLong("xd.lobby.sessionend", 0);
        for (long stop = System.currentTimeMillis() + 15000; prefs.getLong("xd.lobby.sessionend", 0) == end
                && prefs.getLong("xd.lobby.sessionstart", 0) == start; Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < stop);
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        }
    }

    /** Waits until the checkpoint that reported has restarted the session and scheduled the next one. */
    private void restarted() throws Exception {
        // A default of -1 keeps a missing key from counting as 0; the sleep gives the reporting
        // checkpoint time to schedule the next one.
        until(() -> prefs.getLong("xd.lobby.sessionend", -1) == 0);
        Thread.sleep(200);
    }

    @Test
    public void adReportsQueueTheirRecordsRewardedImpressionsAtOnce() throws Exception {
        // The stored attribution is expected back in ad records as ATTR_nonorganic and ATTR_time.
        prefs.edit().putString("xd.lobby.attribution", "{\"nonorganic\":1,\"clicktime\":\"c9\"}").commit();
        App app = App.start();
        await("DeviceInfo");
        CordovaAnalytics.ReportADClick(context, "Banner", "pangle", "u1", "gromore", "g1", "cn");
        CordovaAnalytics.ReportADImpression(context, "RewardedVideo", "pangle", "u2", "gromore", "g2", "cn");
        JSONObject shown = await("ADImpression").getJSONObject("props");
        assertEquals("u2", shown.getString("unit"));
        assertEquals("g2", shown.getString("aggregatorUnit"));
        assertEquals("1", shown.getString("ATTR_nonorganic"));
        assertEquals("c9", shown.getString("ATTR_time"));
        assertEquals("u1", await("ADClick").getJSONObject("props").getString("unit"));

        CordovaAnalytics.ReportADImpressionWithAccurateEcpm(context, "Banner", "gdt", "u3", "gromore", "g3", "cn", "12", 0.12);
        CordovaAnalytics.ReportADCacheEfficiency(context, true, "Interstitial", "gromore", "g4");
        CordovaAnalytics.ReportADResult(context, "Interstitial", "gromore", "g4", false, 1500);
        CordovaAnalytics.ReportADFilter(context, "Splash", "ks", "u5", "gromore", "g5", "cn",
                java.util.Collections.singletonMap("reason", "cap"));
        for (int i = 0; i < 50; i++) step();
        // Only the rewarded impression is sent at once; the banner impression and the other
        // reports wait in the queue until pause flushes them.
        assertEquals(1, sent("ADImpression").size());
        app.controller.pause();
        await("ADImpression", type("Banner"));
        // Booleans come out as "1" or "0" and the delay as a string, e.g. 1500 becomes "1500".
        assertEquals("1", await("ADCacheEfficiency").getJSONObject("props").getString("isCached"));
        JSONObject result = await("ADPlayResult").getJSONObject("props");
        assertEquals("0", result.getString("isSuccess"));
        assertEquals("1500", result.getString("delay"));
        assertEquals("cap", await("ADFilter").getJSONObject("props").getString("reason"));
    }

    @Test
    public void uninstallOpensTheSystemUninstallScreen() throws Exception {
        App app = App.start();
        app.call("CordovaAnalytics", "uninstall");
        // uninstall only starts an ACTION_DELETE activity for this package's URI; the test checks
        // the intent, not the removal.
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:" + context.getPackageName(), intent.getDataString());
    }

    @Test
    public void certAnswersEachCertificateAsBase64Der() throws Exception {
        App app = App.start();
        byte[] der = keys.getCertificate("s").getEncoded();
        // The argument is Base64 DER and the answer is an array of Base64 DER certificates; input
        // that is not a certificate answers "[]".
        JSONArray certs = new JSONArray(app.call("CordovaAnalytics", "cert",
                Base64.encodeToString(der, Base64.DEFAULT)).last().getMessage());
        assertEquals(1, certs.length());
        assertArrayEquals(der, Base64.decode(certs.getString(0), Base64.DEFAULT));
        assertEquals("[]", app.call("CordovaAnalytics", "cert", "bm90IGEgY2VydA==").last().getMessage());
    }

    @Test
    public void getInfoExAnswersTheApplicationInfoClassAndFields() throws Exception {
        App app = App.start();
        // The answer's first element is a class name and the second the ApplicationInfo fields as
        // an object.
        JSONArray info = new JSONArray(app.call("CordovaAnalytics", "getInfoEx").last().getMessage());
        assertTrue(info.getString(0).endsWith("android.content.pm.ApplicationInfo"));
        assertEquals(context.getPackageName(), info.getJSONObject(1).getString("packageName"));
        assertEquals(34, info.getJSONObject(1).getInt("targetSdkVersion"));
    }
}

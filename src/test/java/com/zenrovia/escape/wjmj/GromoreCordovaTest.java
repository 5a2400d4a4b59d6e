/*
 * Drives the GromoreCordova plugin after TTAdSdk.setFill sets a network name, network unit id and
 * eCPM for the test. It checks three outputs: events sent back to the page, impressions and clicks
 * heard by this class as an ADPluginBase analytics listener, and ADImpression records queued in
 * sdanalytics_queue.json. events turns each plugin result into one readable line, and run waits up
 * to two seconds for a first result before reading them all. Tests cover banner placement, click
 * and hide, single-use rewarded and interstitial ads, and failures for unknown networks, empty
 * ids, unsupported types and unknown actions.
 */
package com.zenrovia.escape.wjmj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTAdSdk;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cordova.plugins.ads.ADPluginBase;
import cordova.plugins.ads.ADPluginBase.ADN_ID;

@RunWith(RobolectricTestRunner.class)
public class GromoreCordovaTest implements ADPluginBase.IADAnalyticsListener {
    /**
     * Impressions and clicks in arrival order, each as one space-joined line.
     */
    final List<String> heard = new ArrayList<>();

    @Override
    public void onImpression(ADN_ID platform, String appID, ADN_ID platformDP, String appIDDP, String adtype, double price) {
        heard.add("impression " + platform + " " + appID + " " + platformDP + " " + appIDDP + " " + adtype + " " + price);
    }

    @Override
    public void onImpression(ADN_ID platform, String appID, ADN_ID platformDP, String appIDDP) {
    }

    @Override
    public void onClick(ADN_ID platform, String appID, ADN_ID platformDP, String appIDDP) {
        heard.add("click " + platform + " " + appID + " " + platformDP + " " + appIDDP);
    }

    App start(String sdkName, String slotId, String ecpm) throws Exception {
        App app = App.start();
        // Listener and fill are set after startup and before any load, so the first load already
        // sees this fill.
        ADPluginBase.RegisterADAnalyticsListener(this);
        TTAdSdk.setFill(sdkName, slotId, ecpm);
        return app;
    }

    static List<String> events(App.Calls calls) throws Exception {
        List<String> events = new ArrayList<>();
        for (PluginResult r : calls.results) {
            JSONObject o = new JSONObject(r.getMessage());
            // {"event":"close","rewarded":true} becomes "close true", and a result that keeps its
            // callback gets " (kept)" appended.
            events.add(o.getString("event") + (o.has("rewarded") ? " " + o.get("rewarded") : "")
                    + (o.has("message") ? " " + o.get("message") : "") + (r.getKeepCallback() ? " (kept)" : ""));
        }
        return events;
    }

    static List<String> run(App app, String action, String type, String placement) throws Exception {
        App.Calls calls = app.call("GromoreCordova", action, type, placement);
        // await returns once the first result arrives; results sent before events reads them are
        // included.
        calls.await(2000);
        return events(calls);
    }

    /** The ad impressions CordovaAnalytics queued: type network unit aggregator aggregatorUnit. */
    static List<String> analytics(App app) throws Exception {
        File file = new File(app.activity.getFilesDir(), "sdanalytics_queue.json");
        JSONArray queue = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        List<String> records = new ArrayList<>();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject r = queue.getJSONObject(i), p = r.getJSONObject("props");
            // Other queued events are skipped.
            if (!r.getString("event").equals("ADImpression")) continue;
            records.add(p.getString("type") + " " + p.getString("network") + " " + p.getString("unit") + " "
                    + p.getString("aggregator") + " " + p.getString("aggregatorUnit"));
        }
        return records;
    }

    @Test
    public void bannerShowsAtTheBottomReportsImpressionAndClickAndHides() throws Exception {
        App app = start("pangle", "887001", "1250");
        assertEquals(List.of("loaded"), run(app, "load", "banner", "102001"));
        App.Calls show = app.call("GromoreCordova", "show", "banner", "102001");
        assertEquals(List.of("show (kept)"), events(show));

        ViewGroup content = app.activity.findViewById(android.R.id.content);
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        // Fill pangle with eCPM 1250 is heard as CSJ with price 12.5, the eCPM divided by 100.
        assertEquals(List.of("impression CSJ 887001 GROMORE 102001 Banner 12.5"), heard);
        assertEquals(List.of("Banner pangle 887001 gromore 102001"), analytics(app));
        assertTrue(DataRangersCordovaTest.logs("ConvertReportHelper").contains("onEventV3 impression {\"ad_type\":\"Banner\"}"));

        banner.performClick();
        // The click arrives on the same kept show callback, so re-reading show now gives two
        // events.
        assertEquals(List.of("show (kept)", "click (kept)"), events(show));
        assertEquals("click CSJ 887001 GROMORE 102001", heard.get(1));

        // getStatus returns an int, so the enum's ordinal is compared.
        assertEquals(PluginResult.Status.OK.ordinal(), app.call("GromoreCordova", "hideBanner", "102001").await(2000).getStatus());
        assertNull(banner.getParent());
        // After hiding, the banner has to be loaded again before it can show.
        assertEquals(List.of("showFailed invoke show before loaded"), run(app, "show", "banner", "102001"));
    }

    @Test
    public void rewardedVideoAndInterstitialPlayOnceAndAnswerOnClose() throws Exception {
        App app = start("gdt", "7020", "880");
        assertEquals(List.of("loaded"), run(app, "load", "video", "103001"));
        // One load allows one show; the second show fails.
        assertEquals(List.of("show (kept)", "close true"), run(app, "show", "video", "103001"));
        assertEquals(List.of("showFailed invoke show before loaded"), run(app, "show", "video", "103001"));

        assertEquals(List.of("loaded"), run(app, "load", "interstitial", "104001"));
        assertEquals(List.of("show (kept)", "close true"), run(app, "show", "interstitial", "104001"));
        // gdt is heard as TENCENT, and eCPM 880 as 8.8.
        assertEquals(List.of("impression TENCENT 7020 GROMORE 103001 RewardedVideo 8.8",
                "impression TENCENT 7020 GROMORE 104001 Interstitial 8.8"), heard);
        assertEquals(List.of("RewardedVideo gdt 7020 gromore 103001", "Interstitial gdt 7020 gromore 104001"), analytics(app));
    }

    @Test
    public void errorsUnknownNetworksAndDislike() throws Exception {
        // An unknown network name with no unit id.
        App app = start("newnet", null, "99");
        assertEquals(List.of("showFailed invoke show before loaded"), run(app, "show", "interstitial", "104002"));
        // An empty placement fails the load for banner and video alike.
        assertEquals(List.of("loadFailed onFailed: empty code id"), run(app, "load", "banner", ""));
        assertEquals(List.of("loadFailed onFailed: empty code id"), run(app, "load", "video", ""));
        for (String type : new String[] {"native", "splash"}) {
            App.Calls calls = app.call("GromoreCordova", "load", type, "105001");
            assertEquals(PluginResult.Status.ERROR.ordinal(), calls.last().getStatus());
            // The message is a JSON string, hence the quotes inside it.
            assertEquals("\"gromore has no " + type + " ad\"", calls.last().getMessage());
        }
        // An unknown action returns false instead of sending an error.
        assertFalse(app.call("GromoreCordova", "preload", "banner", "1").known);

        run(app, "load", "banner", "102002");
        run(app, "show", "banner", "102002");
        // With no unit id the placement 102002 stands in for it, newnet maps to UNKNOWN, and eCPM
        // 99 gives 0.99.
        assertEquals(List.of("impression UNKNOWN 102002 GROMORE 102002 Banner 0.99"), heard);
        ViewGroup content = app.activity.findViewById(android.R.id.content);
        View banner = content.getChildAt(content.getChildCount() - 1);
        ((ViewGroup) banner).getChildAt(0).performClick();
        assertNull(banner.getParent());
    }
}

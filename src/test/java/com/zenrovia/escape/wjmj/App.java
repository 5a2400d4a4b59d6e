/*
 * Starts MainActivity under Robolectric and hands tests the CordovaWebView that CordovaActivity
 * keeps in its appView field, so they can reach the plugins Cordova created. call packs its
 * arguments into a JSON array, passes them to the plugin's execute with a recording Calls context,
 * and then runs the main looper so work posted there has finished. Results sent later, for example
 * from other threads, are waited for with Calls.await, which keeps idling the main looper while it
 * polls.
 */
package com.zenrovia.escape.wjmj;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The running app for tests: MainActivity started under Robolectric, its plugins as Cordova makes them. */
public final class App {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView webView;

    private App() throws Exception {
        // setup() drives the activity through create, start, post-create, resume and visible
        // before the web view is read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // getDeclaredField only finds fields declared on the named class, so CordovaActivity is
        // named here rather than MainActivity.
        Field field = org.apache.cordova.CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        webView = (CordovaWebView) field.get(activity);
        // Drains tasks queued on the main looper during startup, so start returns an app whose
        // queued startup work has run.
        ShadowLooper.idleMainLooper();
    }

    public static App start() throws Exception {
        return new App();
    }

    @SuppressWarnings("unchecked")
    public <T extends CordovaPlugin> T plugin(String service) {
        // The cast is unchecked, so a wrong T fails with ClassCastException only where the caller
        // assigns the result.
        return (T) webView.getPluginManager().getPlugin(service);
    }

    /** Calls the plugin as the page does and returns what it sent. */
    public Calls call(String service, String action, Object... args) throws Exception {
        Calls calls = new Calls(webView);
        JSONArray array = new JSONArray();
        for (Object arg : args) array.put(arg);
        // The string overload gets the raw JSON text: call(s, "a", "x", 6) passes ["x",6]. The
        // returned flag says whether the plugin knew the action, and a JSONException from the
        // plugin escapes to the test.
        boolean known = plugin(service).execute(action, array.toString(), calls);
        calls.known = known;
        ShadowLooper.idleMainLooper();
        return calls;
    }

    /** A CallbackContext that records each result it is sent. */
    public static final class Calls extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();
        public boolean known;

        public Calls(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }

        /** Waits until a result arrives, running the main looper meanwhile. */
        public PluginResult await(long millis) throws InterruptedException {
            // Polls every 10 ms until the first result or the deadline, and then returns the
            // latest result, or null if none came.
            long end = System.currentTimeMillis() + millis;
            while (results.isEmpty() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            return last();
        }
    }
}

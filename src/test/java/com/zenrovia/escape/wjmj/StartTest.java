/*
 * Starts the app once and checks that the web view loaded the launch page and that each plugin
 * entry marked onload was created at startup, then prints the loaded URL and each plugin's
 * service, class and started state for a console run. entryMap and pluginMap are PluginManager
 * fields read by reflection: the first holds the configured entries by service, the second the
 * instances already created.
 */
package com.zenrovia.escape.wjmj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startReadsConfigLoadsTheLaunchPageAndCreatesOnloadPlugins() throws Exception {
        App app = App.start();

        assertEquals("https://localhost/index.html",
                shadowOf((WebView) app.webView.getView()).getLastLoadedUrl());
        Field entries = app.webView.getPluginManager().getClass().getDeclaredField("entryMap");
        entries.setAccessible(true);
        Map<String, PluginEntry> map = (Map<String, PluginEntry>) entries.get(app.webView.getPluginManager());
        Field plugins = app.webView.getPluginManager().getClass().getDeclaredField("pluginMap");
        plugins.setAccessible(true);
        Map<String, Object> created = (Map<String, Object>) plugins.get(app.webView.getPluginManager());
        for (PluginEntry entry : map.values()) {
            // The service name is the assertion message, so a failure names the plugin that was
            // not created.
            if (entry.onload) assertNotNull(entry.service, created.get(entry.service));
        }
        // Wechat must exist after startup, whatever its entry's onload flag says.
        assertNotNull(created.get("Wechat"));
        // what the README's start command prints
        System.out.println("loaded " + shadowOf((WebView) app.webView.getView()).getLastLoadedUrl());
        // Entries without an instance in pluginMap print without "(started)".
        for (PluginEntry entry : map.values()) {
            System.out.println("plugin " + entry.service + " -> " + entry.pluginClass
                    + (created.containsKey(entry.service) ? " (started)" : ""));
        }
    }
}

/*
 * Checks the CordovaPNVS plugin with the SIM state set on the telephony shadow. Helpers count log
 * lines under the "PhoneNumberAuthHelper" tag, search a view tree depth-first for the first view
 * of a type, and take the topmost child of the activity's content view as the login page. The
 * tests cover init with merged availability checks, a login answered by the page's button, a
 * failure without a SIM, cancelling with the close button, and the close button's layout options.
 */
package lantanix.identity.pnvs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.zenrovia.escape.wjmj.App;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CordovaPNVSTest {
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    static void sim(int state) {
        // Each test sets this before App.start, and some change it partway through to show when it
        // is read.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimState(state);
    }

    static long logged(String text) {
        // Matches with contains, so other text around the match in the log line is ignored.
        return ShadowLog.getLogsForTag("PhoneNumberAuthHelper").stream().filter(l -> l.msg.contains(text)).count();
    }

    /**
     * Searches depth-first in pre-order: the view itself, then its children in index order. It
     * returns null when nothing matches.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static View page(App app) {
        ViewGroup content = app.activity.findViewById(android.R.id.content);
        // The last-added child is the topmost one, and that is where the login page is expected.
        return content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void initChecksOnceForMergedCallsAndRemembersSuccess() throws Exception {
        sim(TelephonyManager.SIM_STATE_READY);
        App app = App.start();
        // Status 1 is OK's ordinal.
        assertEquals(1, app.call("CordovaPNVS", "init", new JSONObject("{\"dypns_app_key\":\"key2\"}")).last().getStatus());
        CordovaPlugin plugin = app.plugin("CordovaPNVS");
        App.Calls first = new App.Calls(app.webView), second = new App.Calls(app.webView);
        // Both spellings are sent on separate callbacks before the looper runs, and both answer
        // "true".
        plugin.execute("checkAvailiable", "[]", first);
        plugin.execute("checkAvailable", "[]", second);
        ShadowLooper.idleMainLooper();
        assertEquals("true", first.last().getMessage());
        assertEquals("true", second.last().getMessage());
        // With the SIM now absent the check still answers "true", so the earlier success is kept.
        sim(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("true", app.call("CordovaPNVS", "checkAvailable").last().getMessage());
        // A single log line shows the merged calls were checked only once.
        assertEquals(1, logged("checkEnvAvailable 2 sdkInfo=key2"));
        // known is false for an action the plugin does not handle.
        assertFalse(app.call("CordovaPNVS", "nope").known);
    }

    @Test
    public void loginAnswersTokenFromTheLoginPage() throws Exception {
        sim(TelephonyManager.SIM_STATE_READY);
        App app = App.start();
        App.Calls login = app.call("CordovaPNVS", "login", new JSONObject()
                .put("LogBtnText", "Go").put("NavColor", "#ff0000").put("NavHidden", true)
                .put("AppPrivacyOne", new org.json.JSONArray("[\"Terms\",\"https://t.example/\"]")));
        // login has no answer until the page is used.
        assertTrue(login.results.isEmpty());
        Button button = find(page(app), Button.class);
        assertEquals("Go", button.getText().toString());
        button.performClick();
        ShadowLooper.idleMainLooper();
        JSONObject answer = new JSONObject(login.last().getMessage());
        // The token is 36 characters long.
        assertEquals(36, answer.getString("token").length());
        assertEquals("aliyun", answer.getString("provider"));
        assertEquals("stand-in-1.0", answer.getString("providerVersion"));
        assertEquals("wjmj-dypns-5127", answer.getString("appid"));
        // No Button remains, so the page closed after the click.
        assertNull(find(page(app), Button.class));
        // NavColor "#ff0000" is logged as "#ffff0000", with a full alpha byte in front.
        assertEquals(1, logged("navColor=#ffff0000 navHidden=true logBtnText=Go"));
        assertEquals(1, logged("privacyOne=Terms https://t.example/"));
    }

    @Test
    public void noSimFailsAndCloseButtonCancels() throws Exception {
        sim(TelephonyManager.SIM_STATE_ABSENT);
        App app = App.start();
        assertEquals("false", app.call("CordovaPNVS", "checkAvailable").last().getMessage());
        JSONObject failed = new JSONObject(app.call("CordovaPNVS", "login", new JSONObject()).last().getMessage());
        // Without a SIM, login fails at once with -103.
        assertEquals(-103, failed.getInt("errCode"));
        sim(TelephonyManager.SIM_STATE_READY);
        App.Calls login = app.call("CordovaPNVS", "login", new JSONObject()
                .put("CloseImgDrawable", PNG).put("CloseImgSize", 48).put("CloseImgMarginRight", 12));
        ImageButton close = find(page(app), ImageButton.class);
        // CloseImgSize sets the button's width, and CloseImgMarginRight sets its right margin.
        assertEquals(48, close.getLayoutParams().width);
        assertEquals(12, ((ViewGroup.MarginLayoutParams) close.getLayoutParams()).rightMargin);
        close.performClick();
        ShadowLooper.idleMainLooper();
        // The close button cancels the login with -210.
        assertEquals(-210, new JSONObject(login.last().getMessage()).getInt("errCode"));
        assertNull(find(page(app), ImageButton.class));
        // the cancelled login had taken the SDK's listener: a check is still answered
        assertEquals("true", app.call("CordovaPNVS", "checkAvailable").last().getMessage());
        // a size that is no whole number falls back to WRAP_CONTENT, a margin of 0 to 20
        app.call("CordovaPNVS", "login", new JSONObject().put("CloseImgDrawable", PNG).put("CloseImgSize", 1.5));
        // A size of 1.5 gives WRAP_CONTENT, and no margin gives 20.
        ImageButton wrap = find(page(app), ImageButton.class);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, wrap.getLayoutParams().width);
        assertEquals(20, ((ViewGroup.MarginLayoutParams) wrap.getLayoutParams()).rightMargin);
        // without an image there is no close button
        app.call("CordovaPNVS", "login", new JSONObject());
        assertNull(find(page(app), ImageButton.class));
    }
}

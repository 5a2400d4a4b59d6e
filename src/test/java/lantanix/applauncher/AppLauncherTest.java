/*
 * Checks the AppLauncher plugin against a package manager shadow that holds one other app's
 * activity. With a MAIN/LAUNCHER intent filter, the app can be launched and launchApp starts it in
 * a new task. Without the filter, both calls answer errors and nothing is started.
 */
package lantanix.applauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenrovia.escape.wjmj.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {
    static final ComponentName GAME = new ComponentName("com.other.game", "com.other.game.Main");

    @Test
    public void launchesAnInstalledAppInANewTask() throws Exception {
        App app = App.start();
        // Registering the activity alone is not enough. The launcher filter below is what makes it
        // launchable.
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(GAME);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(GAME, launcher);

        assertEquals("OK", app.call("AppLauncher", "canLaunchApp", "com.other.game").await(5000).getStrMessage());
        assertEquals("OK", app.call("AppLauncher", "launchApp", "com.other.game").await(5000).getStrMessage());
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(GAME, started.getComponent());
        // Masking the flags means other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void appsWithoutLaunchActivityAnswerErrors() throws Exception {
        App app = App.start();
        // installed, but with no launcher activity
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(GAME);
        // An app that is installed but has no launcher activity is reported as "error" here and as
        // not installed by launchApp.
        assertEquals("error", app.call("AppLauncher", "canLaunchApp", "com.other.game").await(5000).getStrMessage());
        assertEquals("app not installed: com.other.game",
                app.call("AppLauncher", "launchApp", "com.other.game").await(5000).getStrMessage());
        // null means no activity was started.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}

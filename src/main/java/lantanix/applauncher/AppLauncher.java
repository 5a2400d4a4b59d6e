/*
 * Exposes two Cordova actions that each take a package name as their first argument: one reports
 * whether that package has a launch intent, and the other starts it. Both look up the intent
 * through PackageManager on Cordova's thread pool, so the WebView thread is not blocked, and both
 * answer through the callback with success or error.
 */
package lantanix.applauncher;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AppLauncher extends CordovaPlugin
{
  private final String TAG = "AppLauncher";


  // 插件启动时初始化
  @Override
  protected void pluginInitialize()
  {
    super.pluginInitialize();
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
  {
    if ("canLaunchApp".equals(action))
    {
      canLaunchApp(args.getString(0), callbackContext);
      return true;
    }

    if ("launchApp".equals(action))
    {
      launchApp(args.getString(0), callbackContext);
      return true;
    }

    // Returning false tells Cordova the action name is unknown.
    return false;
  }

  private void canLaunchApp(String packageNameOfURLScheme, CallbackContext callbackContext)
  {
    cordova.getThreadPool().execute(() ->
    {
      try
      {
        PackageManager pm = cordova.getContext().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageNameOfURLScheme);
        // A null launch intent means the package is not installed or has no launcher activity, so
        // it is reported as an error.
        if (null != intent)
          callbackContext.success();
        else
          callbackContext.error("error");
      } catch (Exception ex)
      {
        callbackContext.error("error");
      }
    });
  }

  private void launchApp(String packageNameOfURLScheme, CallbackContext callbackContext)
  {
    cordova.getThreadPool().execute(()->
    {
      try
      {
        PackageManager pm = cordova.getContext().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageNameOfURLScheme);
        if (null != intent)
        {
          // The context may not be an Activity, and starting an activity from a non-Activity
          // context requires a new task.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          cordova.getContext().startActivity(intent);
          callbackContext.success();
        }
        else
          callbackContext.error("app not installed: " + packageNameOfURLScheme);
      } catch (Exception ex)
      {
        callbackContext.error("failed to launch app");
      }
    });
  }
}

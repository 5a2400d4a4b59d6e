/*
 * Watches the device's internal and external image tables in MediaStore, decides whether the
 * newest image is a fresh screenshot, and tells JavaScript through a kept callback; it also saves
 * a base64 PNG sent from JavaScript into the gallery. pluginInitialize must run first: it records
 * which storage permissions are missing and loads the persisted "already asked" flag. The
 * "setEventListener" action then starts a background thread, creates the two observers and
 * registers them. Each change runs onChange on that thread, which either queries the newest row at
 * once or asks for permission a single time, with onRequestPermissionResult re-posting the query.
 * The row passes through handleMediaRowData and checkScreenShot before raiseJSEvent fires on the
 * UI thread; isAuthorizing, mUri and m_eventCallbackContext are the state these steps share.
 */
package cordova.plugins.screentshot;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches MediaStore for new screenshots and reports them to JavaScript;
 * can also save a base64 image to the gallery.
 */
public class Screenshot extends CordovaPlugin {
    /**
     * Lowercase substrings matched against the lowercased file path in checkScreenShot, where one
     * hit is enough; for example "/Pictures/Screenshots/Screenshot_1.png" becomes
     * ".../screenshot_1.png" and matches "screenshot".
     */
    private final static String[] KEYWORDS = { "screenshot", "screen_shot", "screen-shot", "screen shot", "screencapture", "screen_capture", "screen-capture", "screen capture", "screencap", "screen_cap", "screen-cap", "screen cap" };
    private final static String TAG = "ScreenShot";
    /**
     * Event names go out as the first part of the multipart message that raiseJSEvent builds.
     */
    private final static String EVENT_onScreenShot = "onScreenShot";
    private final static String EVENT_onError = "onError";
    private final static String[] MEDIA_PROJECTIONS = {"_data", "datetaken", "date_added"};
    /**
     * Both query branches in handleMediaContentChange request these columns; when width or height
     * is absent, the size is read from the file instead.
     */
    private final static String[] MEDIA_PROJECTIONS_API_16 = {"_data", "datetaken", "width", "date_added", "height"};
    /**
     * Stored under the "opened" key of the "SP_SCREENSHOT" preferences; only the exact flag value
     * counts as "already asked", and anything else is reset to the default.
     */
    private final static String LOCALDATA_OPENED_FLAG_DEFAULT = "0";
    private final static String LOCALDATA_OPENED_FLAG_VALUE = "90000";
    private final static String LOCALDATA_OPENED = "opened";
    /**
     * onRequestPermissionResult only acts on results that carry this code.
     */
    private final static int MY_PERMISSION_REQUEST_CODE = 10000;
    /**
     * URI of the observer that last asked for permission, so the query can be rerun on it once
     * permission is granted.
     */
    public Uri mUri;
    public CordovaInterface mCordova;

    /**
     * Static reference handed to requestPermissions as the plugin that receives the result.
     */
    private static Screenshot plugin = null;
    private ContentObserver mExternalObserver;
    private ContentObserver mInternalObserver = null;
    private CallbackContext m_eventCallbackContext = null;

    private AppCompatActivity mActivity = null;
    private Point mScreenRealSize = null;
    /**
     * Wall-clock milliseconds when listening began; images taken before this are never reported.
     */
    private long mStartListenTime;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * Makes initLisener run at most once, so a repeated "setEventListener" call only replaces the
     * callback.
     */
    private boolean inittalizedLisener = false;
    /**
     * Filled once in pluginInitialize with the permissions missing at that moment and never
     * refreshed; an empty list means onChange never asks.
     */
    private List<String> permissions =  new ArrayList<String>();
    private Map<String, String> localData;
    /**
     * True while a permission request is pending; every path in onChange that does not request
     * clears it again, and onRequestPermissionResult clears it as well.
     */
    private boolean isAuthorizing = false;

    @Override
    public void pluginInitialize() {
        plugin = this;
        mCordova = this.cordova;
        mActivity = cordova.getActivity();

        // 針對安卓版本給予不同的檔案權限屬性
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(!mCordova.hasPermission(Manifest.permission.READ_MEDIA_IMAGES)){
                this.permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else{
            if(!mCordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)){
                this.permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if(!mCordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                this.permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        // 本地開關是否已請求過授權 : 0 未請求 / 90000 已請求
        localData = new HashMap<String, String>();
        // Persisting the flag makes the system dialog appear at most once across app launches, not
        // just once per run.
        SharedPreferences sp = cordova.getContext().getSharedPreferences("SP_SCREENSHOT", Context.MODE_PRIVATE);
        String opened = sp.getString(this.LOCALDATA_OPENED, null);
        if (opened != null && opened.equals(this.LOCALDATA_OPENED_FLAG_VALUE)) {
            localData.put(this.LOCALDATA_OPENED, opened);
        } else {
            localData.put(this.LOCALDATA_OPENED, this.LOCALDATA_OPENED_FLAG_DEFAULT);
            sp.edit().putString(this.LOCALDATA_OPENED, this.LOCALDATA_OPENED_FLAG_DEFAULT).apply();
        }
    }

    /**
     * Observers are given a Handler on a dedicated thread, so onChange, the query and the sleeps
     * in handleMediaRowData all stay off the UI thread.
     */
    private void initLisener(){
        if(this.inittalizedLisener) { return; }
        this.inittalizedLisener = true;

        mHandlerThread = new HandlerThread("Screenshot_Observer");
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper());
        // Taken before register, so nothing taken before the listener existed can pass the date
        // check.
        mStartListenTime = System.currentTimeMillis();

        // Each observer remembers its own URI; that URI is what gets queried when the observer
        // fires.
        mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, mHandler);
        mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mHandler);

        // Read once; checkScreenShot compares every later image with this size.
        if (this.mScreenRealSize == null) this.mScreenRealSize = getRealScreenSize();

        this.register();
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);

        // Cleared for any request code, so a result for some other request also ends the pending
        // state.
        this.isAuthorizing = false;
        if (requestCode == MY_PERMISSION_REQUEST_CODE) {
            // A single denied entry stops here; an empty grantResults array skips the loop and
            // still posts the query.
            for(int grantResult:  grantResults) {
                if(grantResult != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(cordova.getContext(), "截图分享失败，请授予存储权限", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Re-runs the query on the URI that triggered the request, on the observer's thread,
            // as its waits would freeze the UI. A single denied permission stops here with a toast.
            mHandler.post(() -> this.handleMediaContentChange(this.mUri));
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onReset() {
        super.onReset();
        if (m_eventCallbackContext != null) m_eventCallbackContext = null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, " onDestroy unregister");
        // Observers are unregistered before the thread quits; quitSafely still lets messages
        // already due on it run.
        this.unregister();
        if (mHandlerThread != null) mHandlerThread.quitSafely();
    }

    /**
     * Main execute method for the plugin
     *
     * @param action - Action being executed from Javascript
     * @return true if the action was handled, false otherwise
     */
    @Override
    public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        if (action.equals("setEventListener")) {
            this.initLisener();
            this.m_eventCallbackContext = callbackContext;
            return true;
        }else if (action.equals("saveBitmap")){
            this.saveBitmap(args, callbackContext);
            return true;
        } else{
            return false;
        }
    }

    /**
     * Reads the data URL from the "image" key of the first argument. Below Android 10 it goes
     * through insertImage; from 10 on it inserts a row under Pictures and writes the PNG into its
     * stream. Each outcome shows a toast and settles the callback, and any exception ends in the
     * catch with the same failure message.
     */
    public boolean saveBitmap(CordovaArgs args, CallbackContext callbackContext) {
        try {
            // The display name is "game" plus the current milliseconds, so a call at 12345 ms
            // gives "game12345.png".
            String path = "game"+System.currentTimeMillis() + ".png";
            ContentValues values = new ContentValues();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Bitmap bmp = getBitmap(args.getJSONObject(0), "image");
                String result = MediaStore.Images.Media.insertImage(cordova.getActivity().getContentResolver(), bmp, path,"");
                // insertImage returns the new row's URI as a string, and an empty or null result
                // means nothing was stored.
                if (TextUtils.isEmpty(result)){
                    Toast.makeText(cordova.getActivity(),"保存失败！",Toast.LENGTH_SHORT).show();
                    callbackContext.error("保存失败！");
                    return false;
                }else {
                    Toast.makeText(cordova.getActivity(),"已保存到相册！",Toast.LENGTH_SHORT).show();
                    callbackContext.success();
                    return true;
                }
            }else {//android10
                values.put(MediaStore.Images.Media.DISPLAY_NAME,path);
                values.put(MediaStore.Images.Media.MIME_TYPE,"image/png");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver resolver = cordova.getActivity().getContentResolver();
                Uri insertUri = resolver.insert(external, values);
                // If insert returns null, the toString call throws and the outer catch reports the
                // failure.
                if(TextUtils.isEmpty(insertUri.toString())){
                    Toast.makeText(cordova.getActivity(),"保存失败！",Toast.LENGTH_SHORT).show();
                    callbackContext.error("保存失败！");
                    return false;
                }
                OutputStream os=cordova.getActivity().getContentResolver().openOutputStream(insertUri);
                Bitmap bmp = getBitmap(args.getJSONObject(0), "image");
                boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                if (compressed){
                    Toast.makeText(cordova.getActivity(),"已保存到相册！",Toast.LENGTH_SHORT).show();
                    callbackContext.success();
                }else {
                    Toast.makeText(cordova.getActivity(),"保存失败！",Toast.LENGTH_SHORT).show();
                    callbackContext.error("保存失败！");
                }
                os.close();
            }
        } catch (Exception e) {
            Toast.makeText(cordova.getActivity(),"保存失败！",Toast.LENGTH_SHORT).show();
            callbackContext.error("保存失败！");
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns null when the key is missing, the value is not a data URL, or reading throws;
     * otherwise it decodes the whole in-memory stream.
     */
    protected Bitmap getBitmap(JSONObject options, String name) {
        try {
            if (!options.has(name)) {
                return null;
            }
            InputStream fileInputStream = getFileInputStream(options.getString(name));
            if(fileInputStream==null){
                return null;
            }
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream, null, bitmapOptions);
            fileInputStream.close();
            return bitmap;
        }catch (JSONException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only strings starting with "data:image" are accepted, and everything after the first comma
     * is treated as base64; with no comma, indexOf gives -1, so the slice starts at 0 and the
     * whole string is decoded.
     */
    protected InputStream getFileInputStream(String image) {
        if (image.startsWith("data:image")) {
            byte[] b = Base64.decode(image.substring(image.indexOf(",") + 1).getBytes(), Base64.DEFAULT);
            ByteArrayInputStream input = new ByteArrayInputStream(b);
            Log.d(TAG, "Image is in base64 format.");
            return input;
        }
        return null;
    }

    /**
     * Needs the observers that initLisener creates, so a call before "setEventListener" returns
     * without registering.
     */
    public void register() {
        if (mActivity == null || mActivity.getContentResolver() == null || mInternalObserver == null || mExternalObserver == null) return;

        Log.d(TAG, "register");

        boolean notifyForDescendants = false;
        // Descendant notifications are enabled only on API 29 and above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) notifyForDescendants = true;

        mActivity.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, notifyForDescendants, mInternalObserver);
        mActivity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, notifyForDescendants, mExternalObserver);
    }

    public void unregister() {
        // The same guard makes onDestroy a no-op when no listener was ever set up.
        if (mActivity == null || mActivity.getContentResolver()  == null || mInternalObserver == null || mExternalObserver == null) return;

        Log.d(TAG, "unregister");

        mActivity.getContentResolver().unregisterContentObserver(mInternalObserver);
        mActivity.getContentResolver().unregisterContentObserver(mExternalObserver);
    }

    /**
     * One instance per image URI; onChange is delivered on the Handler passed in, which
     * initLisener ties to the background thread.
     */
    private class MediaContentObserver extends ContentObserver {
        private Uri mContentUri;
        /**
         * Kept per observer, so the internal and external tables throttle independently.
         */
        private long changeStartTime = 0;

        public MediaContentObserver(Uri contentUri, Handler handler) {
            super(handler);
            mContentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Changes within 3000 ms of the last accepted one are dropped: accepted at 1000 ms,
            // one at 3500 ms is ignored since 2500 < 3000. The timestamp is set before the
            // permission check, so a change dropped below still opens a new window.
            if(System.currentTimeMillis() - this.changeStartTime < 3000) { return; }
            this.changeStartTime = System.currentTimeMillis();

            // While a dialog is pending, further changes are discarded, not queued.
            if(isAuthorizing) {
                return;
            }
            isAuthorizing = true;
 
            super.onChange(selfChange);
            // Saved for onRequestPermissionResult, which has no other way to know which table
            // fired.
            mUri = this.mContentUri;
            Log.d(TAG, " In onChange Method => " + this.mContentUri.toString());

            // Android 13+ 詢問外部檔案權限 - READ_MEDIA_IMAGES
            // Android 12- 詢問外部檔案權限 - READ_EXTERNAL_STORAGE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if(mCordova.hasPermission(Manifest.permission.READ_MEDIA_IMAGES)){
                    isAuthorizing = false;
                    handleMediaContentChange(this.mContentUri);
                    return;
                }
            } else{
                if(mCordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)){
                    isAuthorizing = false;
                    handleMediaContentChange(this.mContentUri);
                    return;
                }
            }

            // 只有權限值不為空的情況才進行詢問
            if(!permissions.isEmpty()){
                // 是否授權過，僅授權一次
                if(!localData.get(LOCALDATA_OPENED).equals(LOCALDATA_OPENED_FLAG_VALUE) ) {
                    Context context = cordova.getContext();
                    SharedPreferences sp = context.getSharedPreferences("SP_SCREENSHOT", Context.MODE_PRIVATE);
                    // The flag is written before the request, so every later change, even in a new
                    // launch, takes the toast branch instead of asking again.
                    localData.put(LOCALDATA_OPENED, LOCALDATA_OPENED_FLAG_VALUE);
                    sp.edit().putString(LOCALDATA_OPENED, LOCALDATA_OPENED_FLAG_VALUE).apply();
                    mCordova.requestPermissions(plugin, MY_PERMISSION_REQUEST_CODE, permissions.toArray(new String[permissions.size()]));
                    return;
                } else {
                    isAuthorizing = false;
                    Toast.makeText(cordova.getContext(), "截图分享失败，请授予存储权限", Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                isAuthorizing = false;
                return;
            }
        }
    }

    /**
     * Asks for the single newest row by date_added, descending. From Android O it passes limit and
     * sort through a Bundle; below that it puts "limit 1" into the sort string. Any exception is
     * only logged, and the finally block closes the cursor.
     */
    public void handleMediaContentChange(Uri contentUri) {
        Cursor cursor = null;
        try {
            //  queryArgs 過濾掉除了最新一筆Image資訊外的其他所有資訊
            Bundle queryArgs = new Bundle();
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[] { MediaStore.Images.Media.DATE_ADDED });
            queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
            queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, 0);
            // 拿最新(時間)的一張Image資訊
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cursor = mActivity.getContentResolver().query(contentUri, MEDIA_PROJECTIONS_API_16, queryArgs, null);
            } else {
                cursor = mActivity.getContentResolver().query(contentUri, MEDIA_PROJECTIONS_API_16, null, null, "date_added desc limit 1");
            }

            // A null cursor or an empty table ends the call without reporting anything.
            if (cursor == null) return;

            if (!cursor.moveToFirst()) return;

            int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
            int dateAddedIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);
            int widthIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
            int heightIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);

            String data = cursor.getString(dataIndex);
            long dateTaken = cursor.getLong(dateTakenIndex);
            // Passed along, but checkScreenShot does not use it.
            long dateAdded = cursor.getLong(dateAddedIndex);
            int width = -1;
            int height = -1;

            // getColumnIndex gives -1 for a column not in the result; then only the file header is
            // decoded to get the size.
            if (widthIndex >= 0 && heightIndex >= 0) {
                width = cursor.getInt(widthIndex);
                height = cursor.getInt(heightIndex);
            } else {
                Point size = this.getImageSize(data);
                width = size.x;
                height = size.y;
            }

            this.handleMediaRowData(data, dateTaken, dateAdded, width, height);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Runs on the observer thread, so the sleeps block only that thread. Trace: the check fails at
     * time 0, so time becomes 500 and it sleeps; fails again, 500 <= 500, so time becomes 1000 and
     * it sleeps; the check then runs and the loop exits because 1000 > 500. At most about one
     * second of waiting, then one final check decides.
     */
    private void handleMediaRowData(String data, long dateTaken, long dateAdded, int width, int height) {
        // 檢查未通過時，每隔 500ms 重新檢查
        long time = 0;
        while(!checkScreenShot(data, dateTaken, dateAdded, width, height) && time <= 500){
            time += 500;
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(checkScreenShot(data, dateTaken, dateAdded, width, height)){
            Log.d(TAG, data + " " + dateTaken);
            // The event is raised on the UI thread with no data, so JavaScript receives only the
            // event name.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Screen to game!!!");
                    raiseJSEvent(EVENT_onScreenShot, null);
                }
            });
        } else {
            Log.d(TAG, "Not screenshot event");
        }
    }

    /**
     * Passes only when a path exists, the image was taken after listening began and at most 10 s
     * ago, its size fits the screen, and the path holds a keyword.
     */
    private boolean checkScreenShot(String data, long dateTaken, long dateAdded, int width, int height) {
        if (data == null) return false;

        // dateTaken is in milliseconds, so an image taken 12000 ms ago fails even if it is newer
        // than mStartListenTime.
        if(dateTaken < mStartListenTime ||  System.currentTimeMillis() - dateTaken > 10000) { return false; }

        if (this.mScreenRealSize != null) {
            // The size was read in one orientation: an image taken in the other is compared with
            // the screen turned the same way.
            Point screen = (width > height) == (this.mScreenRealSize.x > this.mScreenRealSize.y)
                    ? this.mScreenRealSize : new Point(this.mScreenRealSize.y, this.mScreenRealSize.x);
            // With a 1080x2400 portrait screen, an 1100x2400 image is wider than the screen and is
            // rejected.
            if (width > screen.x || height > screen.y) {
                return false;
            }
            // This rejects images whose longer side fits within the screen's shorter side: on a
            // 1080x2400 screen a 500x800 portrait image fails because 800 <= 1080 and 500 <= 2400,
            // while 1080x2400 passes because 2400 > 1080.
            if (height <= screen.x && width <= screen.y) {
                return false;
            }

        }

        // 檔案判斷
        if(data != null && !data.isEmpty()) {
            // Lowercasing lets "Screenshot_" or "SCREENSHOT" match the lowercase keywords.
            data = data.toLowerCase();
            for (String keyWork: Screenshot.KEYWORDS) {
                if (data.contains(keyWork)) return true;
            }
        }

        return false;
    }

    /**
     * inJustDecodeBounds reads only the header, with no pixel memory used; when the file cannot be
     * decoded, outWidth is -1.
     */
    private Point getImageSize(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * getRealSize includes system bar areas; if the lookup throws, the Point created first comes
     * back as (0,0), not null.
     */
    private Point getRealScreenSize() {
        Point screenSize = null;
        try {
            screenSize = new Point();
            WindowManager w = (WindowManager) mCordova.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display d = w.getDefaultDisplay();
            d.getRealSize(screenSize);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenSize;
    }

    /**
     * Sends one OK result whose payload is a list: the event name, then a JSON object of
     * callbackData when given. keepCallback keeps the JavaScript callback registered for later
     * events, and without a listener nothing is sent.
     */
    private void raiseJSEvent(String event, Map<String, String> callbackData) {

        if(m_eventCallbackContext == null) return;

        PluginResult eventResult = new PluginResult(PluginResult.Status.OK, event);
        ArrayList<PluginResult> msg = new ArrayList<PluginResult>(2);
        msg.add(eventResult);
        if(callbackData != null) { msg.add(new PluginResult(PluginResult.Status.OK, new JSONObject(callbackData))); }
        PluginResult dataResult = new PluginResult(PluginResult.Status.OK, msg);
        dataResult.setKeepCallback(true);
        m_eventCallbackContext.sendPluginResult(dataResult);
    }

    /**
     * Wraps the code and message as strings in a two-entry map and sends them as an "onError"
     * event through the same callback.
     */
    private void raiseJSError(int errCode, String errMessage) {
        Map<String, String> data = new HashMap<String, String>(2);
        data.put("errCode", Integer.toString(errCode));
        data.put("errMessage", errMessage);
        raiseJSEvent(Screenshot.EVENT_onError, data);
    }

}

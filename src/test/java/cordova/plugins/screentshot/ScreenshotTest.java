/*
 * Checks the Screenshot plugin against a test media provider registered under the "media"
 * authority, into which the tests insert image rows themselves. Each insert notifies observers of
 * the new row's URI. The plugin then asks for READ_MEDIA_IMAGES, raises onScreenShot, shows a
 * toast or logs "Not screenshot event", and the tests poll with 10 ms sleeps until the expected
 * reaction appears. saveBitmap is checked through the row it inserts and the file the provider
 * opens in the cache directory.
 */
package cordova.plugins.screentshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.Media;

import com.zenrovia.escape.wjmj.App;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
    /**
     * Static so the provider, which Robolectric instantiates, and the test share one list. setUp
     * clears it.
     */
    static final ArrayList<ContentValues> rows = new ArrayList<>();
    /**
     * Rows that should count as screenshots use this path, and the DCIM/Camera path is the
     * contrasting case.
     */
    static final String SHOT = "/sdcard/Pictures/Screenshots/Screenshot_1.png";
    App app;
    App.Calls calls;
    /**
     * setUp fills this with the display's real size, and image sizes are set from it to match or
     * not match the screen.
     */
    Point screen = new Point();

    /** The system's media provider: keeps image rows, answers the newest, keeps written files. */
    public static class MediaProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Row URIs are numbered by count, so the first insert ends in "/1". openFile uses that
         * last segment as the file name, which is why saveBitmap's PNG is read from cacheDir/1.
         */
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            Uri row = Uri.withAppendedPath(uri, "" + rows.size());
            // notifyChange is what lets the plugin's observer see the insert.
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }
        /**
         * Ignores selection, args and sort, and answers one row with the newest inserted values
         * for the requested columns. If no row exists yet, rows.get(-1) throws
         * IndexOutOfBoundsException.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) row.add(rows.get(rows.size() - 1).get(column));
            return cursor;
        }
        /**
         * Every URI maps to a cache-directory file named by its last path segment, opened in the
         * caller's mode.
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode));
        }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // Clearing the list makes row numbers start at 1 again in each test.
        rows.clear();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        app = App.start();
        app.activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
    }

    /**
     * age is subtracted from the current time in milliseconds, so an age of 11000 dates the image
     * 11 s back.
     */
    void image(Uri table, String path, long age, int width, int height) {
        ContentValues values = new ContentValues();
        values.put(Media.DATA, path);
        values.put(Media.DATE_TAKEN, System.currentTimeMillis() - age);
        values.put(Media.WIDTH, width);
        values.put(Media.HEIGHT, height);
        app.activity.getContentResolver().insert(table, values);
    }

    /** setEventListener, a screenshot, the permission the plugin then asks for. */
    PermissionsRequest asked() throws Exception {
        // The listener is set before the insert, so the observer is in place when the change
        // notification fires.
        calls = app.call("Screenshot", "setEventListener");
        image(Media.EXTERNAL_CONTENT_URI, SHOT, 0, screen.x, screen.y);
        // Polls up to 300 times 10 ms, about 3 s. It returns null if no request was made.
        for (int i = 0; i < 300 && shadowOf(app.activity).getLastRequestedPermission() == null; i++) Thread.sleep(10);
        return shadowOf(app.activity).getLastRequestedPermission();
    }

    @Test
    public void aNewScreenshotRaisesOnScreenShotOnceThePermissionIsGranted() throws Exception {
        PermissionsRequest request = asked();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);
        // The permission is granted on the shadow before the callback reports 0
        // (PERMISSION_GRANTED), so the granted state and the callback agree.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        // The event name is the first part of a multipart message, and keepCallback leaves the
        // listener open for later events.
        assertEquals("onScreenShot", calls.await(5000).getMultipartMessage(0).getStrMessage());
        assertTrue(calls.last().getKeepCallback());
        // one taken in the other orientation raises it too
        image(Media.INTERNAL_CONTENT_URI, SHOT, 0, screen.y, screen.x);
        // Each round idles the main looper so work posted there can run.
        for (int i = 0; i < 300 && calls.results.size() < 2; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(2, calls.results.size());
    }

    @Test
    public void aDeniedPermissionIsAskedOnlyOnce() throws Exception {
        PermissionsRequest request = asked();
        // -1 is PERMISSION_DENIED.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        image(Media.INTERNAL_CONTENT_URI, SHOT, 0, screen.x, screen.y);
        for (int i = 0; i < 300 && ShadowToast.shownToastCount() < 2; i++) Thread.sleep(10);
        assertEquals("截图分享失败，请授予存储权限", ShadowToast.getTextOfLatestToast());
        // assertSame shows that no new permission request was made after the denial.
        assertSame(request, shadowOf(app.activity).getLastRequestedPermission());
    }

    /** Waits until the observer has turned down n images; answers how many it did. */
    long rejected(int n) throws Exception {
        long count = 0;
        for (int i = 0; i < 500 && (count = ShadowLog.getLogsForTag("ScreenShot").stream()
                .filter(log -> log.msg.equals("Not screenshot event")).count()) < n; i++) Thread.sleep(10);
        return count;
    }

    @Test
    public void onlyRecentScreenSizedScreenshotsRaiseTheEvent() throws Exception {
        // Granted in advance, so no permission request comes in between.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        calls = app.call("Screenshot", "setEventListener");
        long start = System.currentTimeMillis();
        // Screen-sized, but not under the Screenshots path.
        image(Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/Camera/IMG_1.png", 0, screen.x, screen.y);
        rejected(1);
        // Right path, but the image is screen.x by screen.x, so its height does not match the
        // screen.
        image(Media.INTERNAL_CONTENT_URI, SHOT, 0, screen.x, screen.x);
        rejected(2);
        // each table's observer takes one change per 3 s
        Thread.sleep(Math.max(0, 3100 - (System.currentTimeMillis() - start)));
        // Right path and size, but dated 11 s back.
        image(Media.EXTERNAL_CONTENT_URI, SHOT, 11000, screen.x, screen.y);
        assertEquals(3, rejected(3));
        // No onScreenShot arrives within 100 ms.
        assertNull(calls.await(100));
    }

    @Test
    public void saveBitmapWritesThePngAsANewImageUnderPictures() throws Exception {
        // a red 4x3 PNG
        app.call("Screenshot", "saveBitmap", new JSONObject().put("image", "data:image/png;base64,"
                + "iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAYAAAC09K7GAAAAEklEQVR42mP4z8DwHxkzEBQAAGHtF+lrHsH4AAAAAElFTkSuQmCC"));
        // The provider's first row records where and as what the PNG was saved.
        assertEquals("Pictures", rows.get(0).getAsString(Media.RELATIVE_PATH));
        assertEquals("image/png", rows.get(0).getAsString(Media.MIME_TYPE));
        // Pixel (3, 2) is the bottom-right corner of the 4 by 3 image, and 0xffff0000 is opaque
        // red.
        assertEquals(0xffff0000, BitmapFactory.decodeFile(app.activity.getCacheDir() + "/1").getPixel(3, 2));
        assertEquals("已保存到相册！", ShadowToast.getTextOfLatestToast());
    }
}

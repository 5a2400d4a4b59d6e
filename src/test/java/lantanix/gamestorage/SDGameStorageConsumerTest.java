/*
 * Checks the SDGameStorageConsumer plugin reading another app's saved data. It reads first through
 * that app's provider and, when the provider gives no cursor, through an activity started for
 * result. Static fields carry the provider's side: reply is the extras bundle, row is the single
 * cursor row, and asked records the selection args the plugin sent. A valid reply echoes the auth
 * string and carries {"packageName": pkg} encrypted with the test private key. The tests change
 * each piece in turn to reach each error code.
 */
package lantanix.gamestorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.zenrovia.escape.wjmj.App;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class SDGameStorageConsumerTest {
    static final String PKG = "com.other.game";
    /**
     * The plugin sends this auth string, as asked and the activity's "auth" extra show, and
     * replies must echo it.
     */
    static final String AUTH = "wjmj-sdgamestorage-3f9c61d2a8e04b7d";
    /**
     * Static so the provider instance that Robolectric creates sees what each test sets.
     */
    static Bundle reply;
    static Object[] row;
    static String[] asked;
    App app;
    App.Calls calls;

    /** The other app's provider: the row with the reply as extras, or no cursor. */
    public static class Storage extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The args are recorded before the null check, so a query that returns no cursor is
            // still observed.
            asked = args;
            // A null reply gives a null cursor, which sends the plugin down the activity path.
            if (reply == null) return null;
            MatrixCursor cursor = new MatrixCursor(projection);
            // With row null the cursor is empty but still carries the reply extras.
            if (row != null) cursor.addRow(row);
            cursor.setExtras(reply);
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The other app's reply: the auth it got, {"packageName": pkg} encrypted with its private key. */
    static Bundle reply(String authRequest, String pkg) throws Exception {
        // modulus and private exponent
        String[] key = new String(Storage.class.getResourceAsStream("private_key.b64").readAllBytes()).split("\n");
        // Signum 1 reads each decoded array as an unsigned magnitude, so a leading high bit cannot
        // turn the modulus or exponent negative.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(
                new BigInteger(1, Base64.getDecoder().decode(key[0])), new BigInteger(1, Base64.getDecoder().decode(key[1])))));
        Bundle bundle = new Bundle();
        bundle.putString("authRequest", authRequest);
        // authResponse is the base64 text of the RSA output over the package JSON.
        bundle.putString("authResponse", Base64.getEncoder().encodeToString(
                cipher.doFinal(new JSONObject().put("packageName", pkg).toString().getBytes())));
        return bundle;
    }

    @Before
    public void setUp() throws Exception {
        app = App.start();
        ComponentName storage = new ComponentName(PKG, Storage.class.getName());
        shadowOf(app.activity.getPackageManager()).addProviderIfNotPresent(storage);
        // getDataProviders finds this package through its provider's "lantanix.sdgamestorage"
        // filter, as the first test asserts.
        shadowOf(app.activity.getPackageManager()).addIntentFilterForProvider(storage, new IntentFilter("lantanix.sdgamestorage"));
        // The authority is "sdgamestorage." followed by the package name.
        Robolectric.setupContentProvider(Storage.class, "sdgamestorage." + PKG);
        reply = reply(AUTH, PKG);
        // "7" for level and null for coins. Only the non-null column reaches the answer
        // {"level":"7"}.
        row = new Object[]{"7", null};
    }

    App.Calls call() throws Exception {
        // Sends the package, file name, key list and user id. The provider then sees AUTH,
        // "save.dat" and "u1" as its args.
        return calls = app.call("SDGameStorageConsumer", "getData", PKG, "save.dat", new JSONArray("[\"level\",\"coins\"]"), "u1");
    }

    JSONObject getData() throws Exception {
        return new JSONObject(call().await(5000).getMessage());
    }

    /** getData while the provider gives no cursor: the request its activity gets. */
    Intent requested() throws Exception {
        // Forces the activity path for this call.
        reply = null;
        call();
        IntentForResult request = null;
        // Polls up to 500 times 10 ms for the started request. If none starts, request stays null.
        for (int i = 0; i < 500 && request == null; i++, Thread.sleep(10)) {
            request = shadowOf(app.activity).getNextStartedActivityForResult();
        }
        return request.intent;
    }

    int result(int code, Intent data) throws Exception {
        shadowOf(app.activity).receiveResult(requested(), code, data);
        // optInt gives 0 when the answer has no errCode.
        return new JSONObject(calls.await(5000).getMessage()).optInt("errCode");
    }

    @Test
    public void listsProvidersAndReadsGameDataThroughTheProvider() throws Exception {
        assertEquals("[\"com.other.game\"]", app.call("SDGameStorageConsumer", "getDataProviders").last().getMessage());
        assertEquals("{\"level\":\"7\"}", getData().toString());
        assertArrayEquals(new String[]{AUTH, "save.dat", "u1"}, asked);
    }

    @Test
    public void readsGameDataThroughTheActivityWhenTheProviderGivesNoCursor() throws Exception {
        Intent request = requested();
        // The activity is addressed by class name inside the other package.
        assertEquals(new ComponentName(PKG, "lantanix.gamestorage.SDGameStorageActivator"), request.getComponent());
        assertEquals(AUTH, request.getStringExtra("auth"));
        // A checked reply with the "result" extra makes that string the whole answer.
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_FIRST_USER,
                new Intent().putExtras(reply(AUTH, PKG)).putExtra("result", "{\"level\":\"9\"}"));
        assertEquals("{\"level\":\"9\"}", calls.await(5000).getMessage());
    }

    @Test
    public void repliesMustEchoTheAuthAndBeEncryptedForThePackageElseErrorCodes() throws Exception {
        // The echoed auth differs from the one sent.
        reply = reply("other-auth", PKG);
        assertEquals("returned request auth data not match", getData().getString("errMsg"));
        // The encrypted JSON names another package.
        reply = reply(AUTH, "com.third.game");
        assertEquals("response auth data not match", getData().getString("errMsg"));
        // Replaces authResponse with a value that is not output of the test key.
        reply.putString("authResponse", "bm90IGVuY3J5cHRlZA==");
        assertEquals(-5, getData().getInt("errCode"));
        // a checked reply without data (no row, or only nulls) answers the provider's error code
        reply = reply(AUTH, PKG);
        // An empty cursor gives -2.
        row = null;
        assertEquals(-2, getData().getInt("errCode"));
        row = new Object[]{null, null};
        // A row of only nulls with provider errCode 1 gives -3.
        reply.putInt("errCode", 1);
        assertEquals(-3, getData().getInt("errCode"));
        // the activity's result codes
        assertEquals(-2, result(Activity.RESULT_CANCELED, null));
        assertEquals(-1, result(Activity.RESULT_FIRST_USER, new Intent().putExtra("result", "{}")));
    }
}

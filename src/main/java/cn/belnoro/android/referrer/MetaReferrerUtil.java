/*
 * Looks up an install referrer from the first of three content providers that is installed, and
 * caches it in LocalStore. getMetaReferrer returns the cached object if there is one. Otherwise it
 * runs fetchMetaReferrer, whose callback stores either the referrer JSON or, on failure, an empty
 * object, and then returns null. The query and the callback both finish before fetchMetaReferrer
 * returns, so only a later call sees the stored value.
 */
package cn.belnoro.android.referrer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.belnoro.android.storage.LocalStore;
import cn.belnoro.android.utils.GELog;
import cn.belnoro.android.utils.ReferrerConfig;

import org.json.JSONObject;

public class MetaReferrerUtil {
	/**
	 * Returns null when ReferrerConfig has the feature switched off, and also on any call that
	 * finds nothing cached yet, so callers must treat null as "not available now".
	 */
	public static JSONObject getMetaReferrer(final Context context) {
		if (!ReferrerConfig.isMetaReferrerEnabled()) {
			GELog.i("GEMetaReferrerUtil", "GE getMetaReferrer disabled");
			return null;
		}

		LocalStore localStore = LocalStore.getInstance(context);
		JSONObject metaReferrer = localStore.getMetaReferrer();
		if (metaReferrer != null) {
			return metaReferrer;
		} else {
			// Not cached yet: query it in the background and store the result (an empty object on failure)
			fetchMetaReferrer(context, ReferrerConfig.getMetaAppId(), new ReferrerCallback() {

				@Override
				public void onSuccess(JSONObject metaReferrer) {
					(LocalStore.getInstance(context)).setMetaReferrer(metaReferrer);
				}

				@Override
				public void onFailure(String errorMsg) {
					JSONObject metaReferrer = new JSONObject();
					(LocalStore.getInstance(context)).setMetaReferrer(metaReferrer);
				}
			});
			return null;
		}

	}

	private static void fetchMetaReferrer(Context context, String metaId, ReferrerCallback callback) {
		// An empty id returns without calling the callback, so nothing is cached and the next
		// getMetaReferrer call tries the lookup again.
		if (TextUtils.isEmpty(metaId)) {
			GELog.w("GEMetaReferrerUtil", "getMetaInstallReferrer failed, no metaId");
			return;
		}

		if (context == null) {
			GELog.w("GEMetaReferrerUtil", "getMetaInstallReferrer failed, context is invalid!");
			if (callback != null) {
				callback.onFailure("Context is null!!");
			}

			return;
		}

		Cursor cursor = null;
		try {
			Uri uri = null;
			String providerUri = "";
			// Providers are tried in a fixed order and the first one that resolves wins; if none
			// resolve, failure is reported and no query is made.
			if (context.getPackageManager().resolveContentProvider("com.facebook.katana.provider.InstallReferrerProvider", 0) != null) {
				providerUri = "content://com.facebook.katana.provider.InstallReferrerProvider/";
			} else if (context.getPackageManager().resolveContentProvider("com.instagram.contentprovider.InstallReferrerProvider", 0) != null) {
				providerUri = "content://com.instagram.contentprovider.InstallReferrerProvider/";
			} else if (context.getPackageManager().resolveContentProvider("com.facebook.lite.provider.InstallReferrerProvider", 0) != null) {
				providerUri = "content://com.facebook.lite.provider.InstallReferrerProvider/";
			} else {
				GELog.w("GEMetaReferrerUtil", "getMetaInstallReferrer failed, Can not resolve ContentProvider!!");
				if (callback != null) {
					callback.onFailure("Can not resolve ContentProvider!!");
				}

				return;
			}

			// The app id becomes the last path segment; for example, id 123 on the first provider
			// gives that content URI followed by 123.
			uri = Uri.parse(providerUri + metaId);
			String[] projection = new String[] {"install_referrer", "is_ct", "actual_timestamp"};
			cursor = context.getContentResolver().query(uri, projection, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				GELog.d("GEMetaReferrerUtil", "resolveContentProvider success!");

				int referrerIndex = cursor.getColumnIndex("install_referrer");
				int actualTimestampIndex = cursor.getColumnIndex("actual_timestamp");
				int isCtIndex = cursor.getColumnIndex("is_ct");

				long actualTimestamp = cursor.getLong(actualTimestampIndex);
				int isCt = cursor.getInt(isCtIndex);
				String installReferrer = cursor.getString(referrerIndex);

				// An empty referrer counts as a failure, so the cache gets an empty object instead
				// of a record with a blank referrer.
				if (TextUtils.isEmpty(installReferrer)) {
					GELog.d("GEMetaReferrerUtil","meta install referrer is empty!");
					callback.onFailure("install referrer is empty!!");
				} else if (callback != null) {
					// Column names are renamed in the stored object: actual_timestamp becomes
					// actualTs and install_referrer becomes referrer, while is_ct keeps its name.
					JSONObject json = new JSONObject();
					json.put("is_ct", isCt);
					json.put("actualTs", actualTimestamp);
					json.put("referrer", installReferrer);

					callback.onSuccess(json);
				}
			} else {
				GELog.d("GEMetaReferrerUtil","resolve content resolver failed!");
				if (callback != null) {
					callback.onFailure("Cursor is null or invalid!!");
				}
			}

			if (cursor != null)
				cursor.close();

		} catch (Throwable error) {
			// Any Throwable, such as a JSONException from put or an error from the provider, ends
			// here without calling the callback, so nothing is cached and a later call retries.
			GELog.e("GEMetaReferrerUtil","meta install referrer error!" + Log.getStackTraceString(error));
			if (cursor != null)
				cursor.close();
		}
	}
}

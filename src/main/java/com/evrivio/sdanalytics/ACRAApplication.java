package com.evrivio.sdanalytics;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

/**
 * The app's Application: reads at start the bootstrap name from the meta-data and the signing
 * certificate, which CordovaAnalytics asks for later.
 */
public class ACRAApplication extends Application {
    private static String s_bootstrapName;
    private static byte[] s_infoStr;

    @Override
    public void onCreate() {
        super.onCreate();
        Bundle metaData = getMetaData(this);
        s_bootstrapName = metaData == null ? null : metaData.getString("SD_BOOTSTRAP_NAME");
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            s_infoStr = (signatures == null || signatures.length == 0) ? null : signatures[0].toByteArray();
        } catch (PackageManager.NameNotFoundException e) {
            s_infoStr = null;
        }
    }

    /** The channel the app was built for: the LobbyChannelName meta-data. */
    public static String getChannelName(Context context) {
        Bundle metaData = getMetaData(context);
        return metaData == null ? null : metaData.getString("LobbyChannelName");
    }

    public static String getBootstrapName() {
        return s_bootstrapName;
    }

    /** The signing certificate's bytes, or null where the package has none. */
    public static byte[] getInfoStr() {
        return s_infoStr;
    }

    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

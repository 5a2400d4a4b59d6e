// Stand-in for the GravityEngine analytics SDK's config (cn.belnoro.android.GEConfig), which no registry serves.
package cn.belnoro.android;

import android.content.Context;
import android.util.Log;

public class GEConfig {
    public enum ModeEnum { NORMAL }

    final Context context;
    final String accessToken;
    ModeEnum mode;

    private GEConfig(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static GEConfig getInstance(Context context, String accessToken) {
        Log.d("GEConfig", "getInstance " + accessToken);
        return new GEConfig(context, accessToken);
    }

    public void setMode(ModeEnum mode) {
        Log.d("GEConfig", "setMode " + mode);
        this.mode = mode;
    }
}

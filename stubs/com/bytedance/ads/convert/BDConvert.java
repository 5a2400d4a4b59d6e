// Stand-in for the BDConvert ad conversion SDK's entry (com.bytedance.ads.convert.BDConvert), which no
// registry serves: init keeps the config and reports success to its lifecycle callback.
package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bytedance.ads.convert.config.BDConvertConfig;

public class BDConvert {
    public static final BDConvert INSTANCE = new BDConvert();

    public void init(Context context, BDConvertConfig config, Activity activity) {
        Log.d("BDConvert", "init " + config + " activity=" + activity);
        if (config.getLifecycleCallback() != null) {
            config.getLifecycleCallback().onInitSuccess();
        }
    }
}

// Stand-in for the GravityEngine analytics SDK's initialize answer (cn.belnoro.android.InitializeCallback).
package cn.belnoro.android;

import org.json.JSONObject;

public interface InitializeCallback {
    void onFailed(String message, JSONObject json);

    void onSuccess(JSONObject visitorID, JSONObject identifyID);
}

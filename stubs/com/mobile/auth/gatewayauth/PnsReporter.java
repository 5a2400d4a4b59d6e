// Stand-in for the Aliyun number-auth SDK's reporter (com.mobile.auth.gatewayauth), which no registry
// serves: switches the SDK's own logging.
package com.mobile.auth.gatewayauth;

import android.util.Log;

public class PnsReporter {
    public void setLoggerEnable(boolean enable) {
        Log.d(PhoneNumberAuthHelper.TAG, "setLoggerEnable " + enable);
    }
}

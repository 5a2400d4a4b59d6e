// Stand-in for the Aliyun number-auth SDK's AuthUIControlClickListener (com.mobile.auth.gatewayauth),
// which no registry serves: told of taps on the login page's own controls.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String json);
}

// Stand-in for the Aliyun number-auth SDK's PreLoginResultListener (com.mobile.auth.gatewayauth), which
// no registry serves: receives the result of preparing the login page ahead of a login.
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String ret);
}

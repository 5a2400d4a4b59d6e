// Stand-in for the Aliyun number-auth SDK's TokenResultListener (com.mobile.auth.gatewayauth), which no
// registry serves: receives the JSON results (TokenRet) of the environment check and of a login.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}

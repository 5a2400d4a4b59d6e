// Stand-in for the Aliyun number-auth SDK's AuthUIConfig (com.mobile.auth.gatewayauth), which no registry
// serves: how the login page looks. CordovaPNVS calls the Builder's setters by name from the page's config.
package com.mobile.auth.gatewayauth;

import android.graphics.Color;

/**
 * Holds login-page settings (package name, nav bar text, colour and visibility, login button text
 * and colour, one privacy link) with fixed defaults; Builder setters write into a single instance
 * that create() returns, so later setter calls change an already-created config.
 */
public class AuthUIConfig {
    String packageName;
    String navText = "\u4e00\u952e\u767b\u5f55";
    int navColor = Color.WHITE;
    boolean navHidden = false;
    String logBtnText = "\u672c\u673a\u53f7\u7801\u4e00\u952e\u767b\u5f55";
    int logBtnTextColor = Color.BLACK;
    String privacyOneName;
    String privacyOneUrl;

    @Override
    public String toString() {
        return "packageName=" + packageName + " navText=" + navText + " navColor=#" + Integer.toHexString(navColor)
                + " navHidden=" + navHidden + " logBtnText=" + logBtnText
                + " logBtnTextColor=#" + Integer.toHexString(logBtnTextColor)
                + " privacyOne=" + privacyOneName + " " + privacyOneUrl;
    }

    public static class Builder {
        private final AuthUIConfig config = new AuthUIConfig();

        public Builder setPackageName(String packageName) {
            config.packageName = packageName;
            return this;
        }

        public Builder setNavText(String navText) {
            config.navText = navText;
            return this;
        }

        public Builder setNavColor(int navColor) {
            config.navColor = navColor;
            return this;
        }

        public Builder setNavHidden(boolean navHidden) {
            config.navHidden = navHidden;
            return this;
        }

        public Builder setLogBtnText(String logBtnText) {
            config.logBtnText = logBtnText;
            return this;
        }

        public Builder setLogBtnTextColor(int logBtnTextColor) {
            config.logBtnTextColor = logBtnTextColor;
            return this;
        }

        public Builder setAppPrivacyOne(String name, String url) {
            config.privacyOneName = name;
            config.privacyOneUrl = url;
            return this;
        }

        public AuthUIConfig create() {
            return config;
        }
    }
}

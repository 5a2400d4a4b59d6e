// Stand-in for the Aliyun number-auth SDK's AuthRegisterViewConfig (com.mobile.auth.gatewayauth), which
// no registry serves: a view of the app's own that the login page shows, in its title bar (root view 1)
// or its body.
package com.mobile.auth.gatewayauth;

import android.view.View;

public class AuthRegisterViewConfig {
    int rootViewId;
    View view;

    public static class Builder {
        private final AuthRegisterViewConfig config = new AuthRegisterViewConfig();

        public Builder setRootViewId(int rootViewId) {
            config.rootViewId = rootViewId;
            return this;
        }

        public Builder setView(View view) {
            config.view = view;
            return this;
        }

        public AuthRegisterViewConfig build() {
            return config;
        }
    }
}

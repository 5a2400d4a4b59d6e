package com.zenrovia.escape.wjmj;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int cdv_background_color = 0x7f050033;
        public static int cdv_splashscreen_background = 0x7f050034;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_action_next_item = 0x7f0700e1;
        public static int ic_action_previous_item = 0x7f0700e2;
        public static int ic_action_remove = 0x7f0700e3;
        public static int ic_cdv_splashscreen = 0x7f0700ea;
    }

    public static final class id {
        private id() {}

        public static int btnConfirmClose = 0x7f080077;
        public static int btnPrivacyPopupWebViewClose = 0x7f080078;
        public static int guideline2 = 0x7f0800d4;
        public static int lantanix_privacy_agreement_btnAgree = 0x7f080449;
        public static int lantanix_privacy_agreement_btnDecline = 0x7f08044a;
        public static int lantanix_privacy_agreement_container = 0x7f08044b;
        public static int lantanix_privacy_agreement_spin = 0x7f08044c;
        public static int lantanix_privacy_agreement_text = 0x7f08044d;
        public static int lantanix_privacy_agreement_wait_text = 0x7f08044e;
        public static int tvConfirmContent = 0x7f0804a0;
        public static int tvConfirmTitle = 0x7f0804a1;
        public static int webView1 = 0x7f0804b2;
    }

    public static final class layout {
        private layout() {}

        public static int activity_user_agreement = 0x7f0b001d;
        public static int document_confirm_popup = 0x7f0b0022;
        public static int pop_webview = 0x7f0b00f5;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class raw {
        private raw() {}

        public static int network_debug_ca = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int LobbyChannelName = 0x7f0e0001;
        public static int LobbyContentRealm = 0x7f0e0002;
        public static int LobbySiteName = 0x7f0e0003;
        public static int activity_name = 0x7f0e001f;
        public static int app_name = 0x7f0e0024;
        public static int launcher_name = 0x7f0e0076;
        public static int sd_game_storage_request_auth_data = 0x7f0e0079;
        public static int sd_game_storage_response_pub_key = 0x7f0e007a;
        public static int lantanix_agreement_confirm_text = 0x7f0e0087;
    }

    public static final class style {
        private style() {}

        public static int Theme_App_SplashScreen = 0x7f0f0110;
        public static int Theme_Cordova_App_DayNight = 0x7f0f0127;
    }

    public static final class xml {
        private xml() {}

        public static int bd_file_paths = 0x7f110000;
        public static int cdv_core_file_provider_paths = 0x7f110001;
        public static int config = 0x7f110002;
        public static int gdt_file_path = 0x7f110003;
        public static int pangle_file_paths = 0x7f110005;
        public static int qqsdk_file_paths = 0x7f110006;
        public static int sigmob_provider_paths = 0x7f110007;
        public static int lantanix_network_security = 0x7f110008;
    }
}

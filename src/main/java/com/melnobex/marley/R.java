package com.melnobex.marley;

public final class R {
    private R() {}

    public static final class layout {
        public static final int activity_main = 2131427357;
        public static final int activity_main_webview = 2131427358;
        public static final int activity_login = 2131427356;
        public static final int bottom_sheet_settings = 2131427359;
        private layout() {}
    }

    public static final class id {
        public static final int swipeRefresh = 2131231102;
        public static final int progressBar = 2131231032;
        public static final int webView = 2131231168;
        public static final int fabSettings = 2131230887;
        public static final int debug_log = 2131230847;
        public static final int textError = 2131231122;
        public static final int btnLogin = 2131230810;
        public static final int btnRelogin = 2131230812;
        public static final int btnLogout = 2131230811;
        public static final int textUserInfo = 2131231129;
        public static final int switchGpsTracking = 2131231103;
        public static final int voiceSettingsContainer = 2131231167;
        public static final int switchVoiceAssistant = 2131231104;
        public static final int checkKeepLoggedIn = 2131230822;
        public static final int seekFollowUpTimeout = 2131231065;
        public static final int textFollowUpValue = 2131231123;
        public static final int seekSilenceTimeout = 2131231066;
        public static final int textSilenceValue = 2131231124;
        public static final int editName = 2131230875;
        public static final int editPassword = 2131230876;
        public static final int listeningBorder = 2131230942;
        public static final int loadingOverlay = 2131230943;
        private id() {}
    }

    public static final class drawable {
        public static final int ic_settings_gear = 2131165342;
        public static final int listening_border = 2131165343;
        private drawable() {}
    }

    public static final class string {
        public static final int app_name = 2131689500;
        public static final int notification_channel_name = 2131689626;
        public static final int notification_title = 2131689628;
        public static final int notification_text = 2131689627;
        private string() {}
    }

    public static final class color {
        public static final int dark_blue = 2131034168;
        public static final int white = 2131034727;
        private color() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        private mipmap() {}
    }

    public static final class style {
        public static final int Theme_Marley = 2131755521;
        private style() {}
    }
}

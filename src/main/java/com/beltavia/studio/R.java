package com.beltavia.studio;

public final class R {

    public static final class array {
        public static int voice_effects = 2130903040;

        private array() {
        }
    }

    public static final class color {
        public static int background = 2131099698;
        public static int primary = 2131100611;
        public static int radio_tint = 2131100620;
        public static int surface = 2131100627;
        public static int switch_track = 2131100634;
        public static int text_hint = 2131100635;
        public static int text_primary = 2131100636;
        public static int text_secondary = 2131100637;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_button = 2131230904;
        public static int bg_card = 2131230905;
        public static int bg_outline_button = 2131230906;
        public static int bg_preview_mute_button = 2131230907;
        public static int bg_video_resize_handle = 2131230908;
        public static int ic_volume_off_white = 2131230964;
        public static int ic_volume_up_white = 2131230965;
        public static int logo = 2131230966;

        private drawable() {
        }
    }

    public static final class id {
        public static int bannerAd = 2131296373;
        public static int bannerAdBottom = 2131296374;
        public static int bannerWebEarn1 = 2131296375;
        public static int bannerWebEarn2 = 2131296376;
        public static int bannerWebM3u8 = 2131296377;
        public static int bannerWebPrivacy = 2131296378;
        public static int bottomNavigation = 2131296390;
        public static int btnChooseVideo = 2131296400;
        public static int btnClearLogo = 2131296401;
        public static int btnPickLogo = 2131296402;
        public static int btnPreviewMute = 2131296403;
        public static int btnResetStudio = 2131296404;
        public static int btnScreenLocal169 = 2131296405;
        public static int btnScreenLocal916 = 2131296406;
        public static int btnScreenM3u8 = 2131296407;
        public static int btnStartStop = 2131296408;
        public static int earn1WebScreen = 2131296478;
        public static int earn1WebView = 2131296479;
        public static int earn2WebScreen = 2131296480;
        public static int earn2WebView = 2131296481;
        public static int etM3u8 = 2131296498;
        public static int etServerUrl = 2131296499;
        public static int etStreamKey = 2131296500;
        public static int etWatermarkText = 2131296501;
        public static int infoWebScreen = 2131296553;
        public static int infoWebView = 2131296554;
        public static int localAspectGroup = 2131296575;
        public static int localPreviewTexture = 2131296576;
        public static int logoOverlay = 2131296577;
        public static int m3u8Card = 2131296579;
        public static int mainContentScroll = 2131296580;
        public static int navEarn1 = 2131296647;
        public static int navHome = 2131296648;
        public static int navM3u8 = 2131296649;
        public static int navMore = 2131296650;
        public static int navPrivacy = 2131296651;
        public static int pageContainer = 2131296699;
        public static int previewCanvas = 2131296716;
        public static int previewCard = 2131296717;
        public static int previewTexture = 2131296718;
        public static int privacyWebScreen = 2131296719;
        public static int privacyWebView = 2131296720;
        public static int rbAspect169 = 2131296725;
        public static int rbAspect916 = 2131296726;
        public static int rbFile = 2131296727;
        public static int rbM3u8 = 2131296728;
        public static int refreshEarn1 = 2131296730;
        public static int refreshEarn2 = 2131296731;
        public static int refreshM3u8 = 2131296732;
        public static int refreshPrivacy = 2131296733;
        public static int seekBrightness = 2131296767;
        public static int seekContrast = 2131296768;
        public static int seekHue = 2131296769;
        public static int seekLogoSize = 2131296770;
        public static int seekOverlayOpacity = 2131296771;
        public static int seekSaturation = 2131296772;
        public static int seekTextSize = 2131296773;
        public static int sourceCard = 2131296793;
        public static int sourceGroup = 2131296794;
        public static int spinnerVoiceEffect = 2131296799;
        public static int streamScreenTabs = 2131296819;
        public static int studioCard = 2131296821;
        public static int switchLoop = 2131296825;
        public static int textOverlay = 2131296845;
        public static int tvLocalAspectDescription = 2131296880;
        public static int tvStatus = 2131296881;
        public static int tvVideoName = 2131296882;
        public static int videoCard = 2131296889;
        public static int videoHandleBottomLeft = 2131296890;
        public static int videoHandleBottomRight = 2131296891;
        public static int videoHandleTopLeft = 2131296892;
        public static int videoHandleTopRight = 2131296893;
        public static int videoTransformTouch = 2131296894;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131820573;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_DaduStudio = 2131886695;

        private style() {
        }
    }

    private R() {
    }
}

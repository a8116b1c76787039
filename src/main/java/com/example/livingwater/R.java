package com.example.livingwater;

public final class R {
    private R() {}

    public static final class anim {
        public static int pulse = 2130772012;

        private anim() {}
    }

    public static final class color {
        public static int black = 2131034145;
        public static int card_button_dark_text = 2131034154;
        public static int card_button_light_text = 2131034155;
        public static int water_blue = 2131034883;
        public static int water_border = 2131034884;
        public static int water_border_soft = 2131034885;
        public static int water_card = 2131034886;
        public static int water_card_bg = 2131034887;
        public static int water_chip = 2131034888;
        public static int water_dark_bg = 2131034889;
        public static int water_green = 2131034890;
        public static int water_hint = 2131034891;
        public static int water_ink = 2131034892;
        public static int water_input = 2131034893;
        public static int water_muted = 2131034894;
        public static int water_on_primary = 2131034895;
        public static int water_soft = 2131034896;
        public static int water_sun = 2131034897;
        public static int water_teal = 2131034898;
        public static int water_text_primary = 2131034899;
        public static int water_text_secondary = 2131034900;
        public static int white = 2131034901;

        private color() {}
    }

    public static final class drawable {
        public static int bg_avatar_circle = 2131165306;
        public static int bg_balance_chip = 2131165307;
        public static int bg_button_card_bw = 2131165308;
        public static int bg_button_dark_bw = 2131165309;
        public static int bg_button_light_bw = 2131165310;
        public static int bg_button_pay = 2131165311;
        public static int bg_card_button_dark = 2131165312;
        public static int bg_card_button_light = 2131165313;
        public static int bg_card_round = 2131165314;
        public static int bg_chip_bw = 2131165315;
        public static int bg_input = 2131165316;
        public static int bg_input_bw = 2131165317;
        public static int bg_main_bw_gradient = 2131165318;
        public static int bg_main_gradient = 2131165319;
        public static int bg_overlay_dark = 2131165320;
        public static int bg_primary_button = 2131165321;
        public static int bg_primary_button_lr = 2131165322;
        public static int bg_primary_button_rl = 2131165323;
        public static int bg_primary_button_transition = 2131165324;
        public static int bg_status_approved = 2131165325;
        public static int bg_status_pending = 2131165326;
        public static int bg_status_rejected = 2131165327;
        public static int bg_surface_card_bw = 2131165328;
        public static int bg_surface_soft_bw = 2131165329;
        public static int bg_timer_chip = 2131165330;
        public static int bg_topup_gradient = 2131165331;
        public static int bg_welcome_secondary = 2131165332;
        public static int bg_whatsnew_number = 2131165333;
        public static int bg_whatsnew_screenshot = 2131165334;
        public static int ic_avatar_default = 2131165349;
        public static int ic_credit_card = 2131165352;
        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_foreground = 2131165355;
        public static int ic_vector = 2131165364;
        public static int nfc_tap = 2131165424;
        public static int nfc_tap_old = 2131165425;
        public static int whatsnew_main = 2131165441;
        public static int whatsnew_profile = 2131165442;
        public static int whatsnew_topup = 2131165443;

        private drawable() {}
    }

    public static final class font {
        public static int montserrat_alternates_regular = 2131230720;
        public static int montserrat_alternates_semibold = 2131230721;

        private font() {}
    }

    public static final class id {
        public static int TehCont = 2131296270;
        public static int addCardInfoCard = 2131296328;
        public static int addCardStepsCard = 2131296329;
        public static int amountCard = 2131296335;
        public static int btnActivatePromo = 2131296358;
        public static int btnAdd = 2131296359;
        public static int btnAddCard = 2131296360;
        public static int btnAdminDirectTopUp = 2131296361;
        public static int btnAdminPanel = 2131296362;
        public static int btnAdminStartTopUp = 2131296363;
        public static int btnAdminSupport = 2131296364;
        public static int btnAllBalance = 2131296365;
        public static int btnAppBalanceTopUp = 2131296366;
        public static int btnApprove = 2131296367;
        public static int btnAuth = 2131296368;
        public static int btnBuyCard = 2131296369;
        public static int btnCardPurchaseRequests = 2131296370;
        public static int btnCards = 2131296371;
        public static int btnCheckBalance = 2131296372;
        public static int btnClaimBonus = 2131296373;
        public static int btnCloseAddCard = 2131296374;
        public static int btnCreateRequest = 2131296375;
        public static int btnEdit = 2131296376;
        public static int btnFreeCard = 2131296377;
        public static int btnFreeCardInfo = 2131296378;
        public static int btnFullAuto = 2131296379;
        public static int btnHaveCard = 2131296380;
        public static int btnInstruction = 2131296381;
        public static int btnInviteFriend = 2131296382;
        public static int btnLogin = 2131296383;
        public static int btnLogout = 2131296384;
        public static int btnManual = 2131296385;
        public static int btnOpenBankAgain = 2131296386;
        public static int btnOpenFreeCardRequest = 2131296387;
        public static int btnPromoCode = 2131296388;
        public static int btnReject = 2131296389;
        public static int btnRequests = 2131296390;
        public static int btnRespond = 2131296391;
        public static int btnReviveCard = 2131296392;
        public static int btnSendRequest = 2131296393;
        public static int btnStartBalance = 2131296394;
        public static int btnStartTopUp = 2131296395;
        public static int btnSubmitQuestion = 2131296396;
        public static int btnSupport = 2131296397;
        public static int btnTopUp = 2131296398;
        public static int btnUsers = 2131296399;
        public static int btnViewCards = 2131296400;
        public static int btnWhatsNewContinue = 2131296401;
        public static int btnWhatsNewLater = 2131296402;
        public static int cardNfcContainerCheck = 2131296407;
        public static int cbInvitedByFriend = 2131296409;
        public static int contentAdminDirectTopUp = 2131296433;
        public static int contentContainer = 2131296434;
        public static int contentContainerCheck = 2131296435;
        public static int contentContainerTopUp = 2131296436;
        public static int edtAddress = 2131296483;
        public static int edtAdminTopUpAmount = 2131296484;
        public static int edtAmount = 2131296485;
        public static int edtDate = 2131296486;
        public static int edtEmail = 2131296487;
        public static int edtNickname = 2131296488;
        public static int edtPassword = 2131296489;
        public static int edtPhone = 2131296490;
        public static int edtPin = 2131296491;
        public static int edtPromoCode = 2131296492;
        public static int edtQuestion = 2131296493;
        public static int edtReferralCode = 2131296494;
        public static int edtTime = 2131296495;
        public static int edtUserId = 2131296496;
        public static int headerBalanceCard = 2131296531;
        public static int imgCardIcon = 2131296544;
        public static int imgNfcCard = 2131296545;
        public static int imgNfcGif = 2131296546;
        public static int imgNfcGifBalance = 2131296547;
        public static int imgNfcGifTopUp = 2131296548;
        public static int imgProfileAvatar = 2131296549;
        public static int imgProfileAvatarMain = 2131296550;
        public static int imgWelcomeLogo = 2131296551;
        public static int nfcOverlay = 2131296643;
        public static int nfcOverlayAdminTopUp = 2131296644;
        public static int nfcOverlayBalance = 2131296645;
        public static int nfcStateCard = 2131296646;
        public static int nfcTapGlow = 2131296647;
        public static int profileHeader = 2131296692;
        public static int recyclerAdminMessages = 2131296698;
        public static int recyclerAdminRequests = 2131296699;
        public static int recyclerCardPurchaseRequests = 2131296700;
        public static int recyclerCards = 2131296701;
        public static int recyclerCardsAdmin = 2131296702;
        public static int recyclerMessages = 2131296703;
        public static int recyclerRequests = 2131296704;
        public static int recyclerUsers = 2131296705;
        public static int textStatus = 2131296795;
        public static int textTitle = 2131296796;
        public static int topupFormCard = 2131296814;
        public static int txtAddCardDescription = 2131296824;
        public static int txtAddCardSubtitle = 2131296825;
        public static int txtAddCardTitle = 2131296826;
        public static int txtAdminBalanceInfo = 2131296827;
        public static int txtAdminNfcOverlayText = 2131296828;
        public static int txtAdminSupportTitle = 2131296829;
        public static int txtAdminTopUpStatus = 2131296830;
        public static int txtAppTitle = 2131296831;
        public static int txtBalance = 2131296832;
        public static int txtBalanceValue = 2131296833;
        public static int txtCardSubtitle = 2131296834;
        public static int txtCardTitle = 2131296835;
        public static int txtCardUid = 2131296836;
        public static int txtCardsSubtitle = 2131296837;
        public static int txtCardsTitle = 2131296838;
        public static int txtCheckHint = 2131296839;
        public static int txtCheckTitle = 2131296840;
        public static int txtCreditPreview = 2131296841;
        public static int txtDate = 2131296842;
        public static int txtFreeCardNotice = 2131296843;
        public static int txtFreeCode = 2131296844;
        public static int txtFreeStatus = 2131296845;
        public static int txtInviteCode = 2131296846;
        public static int txtInviteInfo = 2131296847;
        public static int txtNfcHint = 2131296848;
        public static int txtNfcOverlayText = 2131296849;
        public static int txtNfcOverlayTextBalance = 2131296850;
        public static int txtPhone = 2131296851;
        public static int txtProfileEmail = 2131296852;
        public static int txtProfileId = 2131296853;
        public static int txtProfileNickname = 2131296854;
        public static int txtProfilePhone = 2131296855;
        public static int txtProfileSubtitleMain = 2131296856;
        public static int txtProfileTitleMain = 2131296857;
        public static int txtQuestion = 2131296858;
        public static int txtReason = 2131296859;
        public static int txtReqTitle = 2131296860;
        public static int txtRequestsSubtitle = 2131296861;
        public static int txtRequestsTitle = 2131296862;
        public static int txtResponse = 2131296863;
        public static int txtStatus = 2131296864;
        public static int txtSub = 2131296865;
        public static int txtSubtitle = 2131296866;
        public static int txtSwitchMode = 2131296867;
        public static int txtTehTitle = 2131296868;
        public static int txtTimer = 2131296869;
        public static int txtTitle = 2131296870;
        public static int txtTopupSubtitle = 2131296871;
        public static int txtTopupTitle = 2131296872;
        public static int txtWaitingInfo = 2131296873;
        public static int txtWaitingTitle = 2131296874;
        public static int txtWelcomeBottom = 2131296875;
        public static int txtWelcomeSubtitle = 2131296876;
        public static int txtWelcomeTitle = 2131296877;
        public static int welcomeInfoCard = 2131296892;

        private id() {}
    }

    public static final class layout {
        public static int activity_add_card = 2131492892;
        public static int activity_admin_card_purchase_requests = 2131492893;
        public static int activity_admin_cards = 2131492894;
        public static int activity_admin_direct_top_up = 2131492895;
        public static int activity_admin_login = 2131492896;
        public static int activity_admin_manual_balance = 2131492897;
        public static int activity_admin_panel = 2131492898;
        public static int activity_admin_requests = 2131492899;
        public static int activity_admin_support = 2131492900;
        public static int activity_admin_users = 2131492901;
        public static int activity_app_balance_topup = 2131492902;
        public static int activity_auth = 2131492903;
        public static int activity_buy_card_request = 2131492904;
        public static int activity_check_balance = 2131492905;
        public static int activity_free_card_info = 2131492906;
        public static int activity_invite_friend = 2131492907;
        public static int activity_main = 2131492908;
        public static int activity_profile = 2131492909;
        public static int activity_promo_code = 2131492910;
        public static int activity_revive_card = 2131492911;
        public static int activity_support = 2131492912;
        public static int activity_top_up = 2131492913;
        public static int activity_version_check = 2131492914;
        public static int activity_waiting_approval = 2131492915;
        public static int activity_welcome = 2131492916;
        public static int activity_whats_new = 2131492917;
        public static int item_admin_card = 2131492934;
        public static int item_admin_card_purchase_request = 2131492935;
        public static int item_admin_request = 2131492936;
        public static int item_admin_support_message = 2131492937;
        public static int item_admin_user = 2131492938;
        public static int item_card = 2131492939;
        public static int item_support_message = 2131492940;
        public static int item_user_topup_request = 2131492941;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {}
    }

    public static final class style {
        public static int Theme_LivingWater = 2131821095;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int nfc_tech_filter = 2131951618;

        private xml() {}
    }
}

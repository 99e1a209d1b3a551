package com.solrinix.solrinix;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static int com_braze_firebase_cloud_messaging_registration_enabled=0x7f050002;
    }

    public static final class color {
        private color() {}

        public static int app_bg=0x7f06001f;
        public static int colorAccent=0x7f060047;
        public static int colorPrimary=0x7f060048;
        public static int colorPrimaryDark=0x7f060049;

        public static int ic_launcher_background=0x7f0600f6;
        public static int splashscreen_bg=0x7f060427;
        public static int status_bar_color=0x7f060429;
    }

    public static final class drawable {
        private drawable() {}

        public static int assets_addcircleinverse=0x7f080088;
        public static int assets_addtowalletgoogle=0x7f080089;
        public static int assets_aiagentchat_agentlogo=0x7f08008a;
        public static int assets_aiagentchat_chats=0x7f08008b;
        public static int assets_aiagentchat_closex=0x7f08008c;
        public static int assets_aiagentchat_doubleimage=0x7f08008d;
        public static int assets_aiagentchat_flag=0x7f08008e;
        public static int assets_aiagentchat_infoicon=0x7f08008f;
        public static int assets_aiagentchat_lifebuoy=0x7f080090;
        public static int assets_aiagentchat_penonpaper=0x7f080091;
        public static int assets_aiagentchat_plusbutton=0x7f080092;
        public static int assets_aiagentchat_richinputdelete=0x7f080093;
        public static int assets_aiagentchat_uparrow=0x7f080094;
        public static int assets_allow_notifications_generic=0x7f080095;
        public static int assets_amazonaffiliate=0x7f080096;
        public static int assets_amazoncard=0x7f080097;
        public static int assets_amazoncircle=0x7f080098;
        public static int assets_amazondarklogo=0x7f080099;
        public static int assets_amex=0x7f08009a;
        public static int assets_apple_pay_enabled=0x7f08009b;
        public static int assets_applepay=0x7f08009c;
        public static int assets_applepay1=0x7f08009d;
        public static int assets_applepaymark=0x7f08009e;
        public static int assets_applewallet=0x7f08009f;
        public static int assets_applewalleticononly=0x7f0800a0;
        public static int assets_arrowclockwise=0x7f0800a1;
        public static int assets_arrowdown=0x7f0800a2;
        public static int assets_arrowleft=0x7f0800a3;
        public static int assets_arrowleft_small=0x7f0800a4;
        public static int assets_arrowleftasymmetrical=0x7f0800a5;
        public static int assets_arrowleftcancel=0x7f0800a6;
        public static int assets_arrowright=0x7f0800a7;
        public static int assets_arrowright1=0x7f0800a8;
        public static int assets_arrowrightblack=0x7f0800a9;
        public static int assets_arrowrightcategory=0x7f0800aa;
        public static int assets_arrowrightgrey=0x7f0800ab;
        public static int assets_arrowrightred=0x7f0800ac;
        public static int assets_arrowrightstem=0x7f0800ad;
        public static int assets_arrowrightup=0x7f0800ae;
        public static int assets_arrowrightwhite=0x7f0800af;
        public static int assets_arrowup=0x7f0800b0;
        public static int assets_arrowupright=0x7f0800b1;
        public static int assets_arrowuprightwhite=0x7f0800b2;
        public static int assets_backarrow=0x7f0800b3;
        public static int assets_bank=0x7f0800b4;
        public static int assets_bell=0x7f0800b5;
        public static int assets_bellringing=0x7f0800b6;
        public static int assets_bellringingnew=0x7f0800b7;
        public static int assets_bills=0x7f0800b8;
        public static int assets_bluearrowright=0x7f0800b9;
        public static int assets_bookmark=0x7f0800ba;
        public static int assets_bookmarkfearless=0x7f0800bb;
        public static int assets_bookmarksimple=0x7f0800bc;
        public static int assets_calendar=0x7f0800bd;
        public static int assets_calendarblank=0x7f0800be;
        public static int assets_calendarcheckpurple=0x7f0800bf;
        public static int assets_calendarincircle=0x7f0800c0;
        public static int assets_calendarplus=0x7f0800c1;
        public static int assets_card_with_mouse_over=0x7f0800c2;
        public static int assets_cardscan=0x7f0800c3;
        public static int assets_caretdown=0x7f0800c4;
        public static int assets_caretright=0x7f0800c5;
        public static int assets_caretup=0x7f0800c6;
        public static int assets_celebration_hands=0x7f0800c7;
        public static int assets_cellerror=0x7f0800c8;
        public static int assets_cellmessageupsidedownsmileemoji=0x7f0800c9;
        public static int assets_chat=0x7f0800ca;
        public static int assets_chatsupport=0x7f0800cb;
        public static int assets_check=0x7f0800cc;
        public static int assets_checkcircle=0x7f0800cd;
        public static int assets_checkcircle_1=0x7f0800ce;
        public static int assets_checkcirclefill=0x7f0800cf;
        public static int assets_checkcirclefillred=0x7f0800d0;
        public static int assets_checkcirclelocal=0x7f0800d1;
        public static int assets_checkcirclethin=0x7f0800d2;
        public static int assets_checkedcircle=0x7f0800d3;
        public static int assets_checkmark_1=0x7f0800d4;
        public static int assets_checkmarkcomplete=0x7f0800d5;
        public static int assets_checkmarklarge=0x7f0800d6;
        public static int assets_checkmarkpurple=0x7f0800d7;
        public static int assets_checkpurple=0x7f0800d8;
        public static int assets_checksquare=0x7f0800d9;
        public static int assets_checksquarefill=0x7f0800da;
        public static int assets_chevronright=0x7f0800db;
        public static int assets_circle=0x7f0800dc;
        public static int assets_circlecompact=0x7f0800dd;
        public static int assets_circleperson=0x7f0800de;
        public static int assets_circleplus=0x7f0800df;
        public static int assets_circlesfour=0x7f0800e0;
        public static int assets_circlesthreeplus=0x7f0800e1;
        public static int assets_cli_tracker_coin_disable=0x7f0800e2;
        public static int assets_cli_tracker_coin_gray=0x7f0800e3;
        public static int assets_clockcountdown=0x7f0800e4;
        public static int assets_close=0x7f0800e5;
        public static int assets_close_icon=0x7f0800e6;
        public static int assets_closeicon=0x7f0800e7;
        public static int assets_closesm=0x7f0800e8;
        public static int assets_coin=0x7f0800e9;
        public static int assets_completed_step_1=0x7f0800ea;
        public static int assets_completed_step_2=0x7f0800eb;
        public static int assets_contactlesspayment=0x7f0800ec;
        public static int assets_containermucspecific=0x7f0800ed;
        public static int assets_copy=0x7f0800ee;
        public static int assets_copydark=0x7f0800ef;
        public static int assets_creditcard=0x7f0800f0;
        public static int assets_creditcard1=0x7f0800f1;
        public static int assets_delete=0x7f0800f2;
        public static int assets_dollarsignincircle=0x7f0800f3;
        public static int assets_dotsthreevertical=0x7f0800f4;
        public static int assets_envelope=0x7f0800f5;
        public static int assets_everyday_app=0x7f0800f6;
        public static int assets_experiandetailrocket=0x7f0800f7;
        public static int assets_experianlogo=0x7f0800f8;
        public static int assets_faqbubble=0x7f0800f9;
        public static int assets_filetext=0x7f0800fa;
        public static int assets_fistbump=0x7f0800fb;
        public static int assets_flying_mail=0x7f0800fc;
        public static int assets_fwdarrow=0x7f0800fd;
        public static int assets_googlelogo=0x7f0800fe;
        public static int assets_googlelogoround=0x7f0800ff;
        public static int assets_googlepay=0x7f080100;
        public static int assets_googlewallet=0x7f080101;
        public static int assets_googlewalleticon=0x7f080102;
        public static int assets_googlewalleticonpay=0x7f080103;
        public static int assets_gotomerchant=0x7f080104;
        public static int assets_greencoin=0x7f080105;
        public static int assets_hand_tapping_phone=0x7f080106;
        public static int assets_hand_with_phone_app=0x7f080107;
        public static int assets_hand_with_phone_error=0x7f080108;
        public static int assets_handcard=0x7f080109;
        public static int assets_handcoin=0x7f08010a;
        public static int assets_handtap=0x7f08010b;
        public static int assets_illustrations_ach_plaid=0x7f08010c;
        public static int assets_illustrations_bank=0x7f08010d;
        public static int assets_illustrations_bank_account_receipt=0x7f08010e;
        public static int assets_illustrations_bankgrey=0x7f08010f;
        public static int assets_illustrations_calculator=0x7f080110;
        public static int assets_illustrations_calendarcheck=0x7f080111;
        public static int assets_illustrations_cellmessagesurprisedemoji=0x7f080112;
        public static int assets_illustrations_checkcircleempty=0x7f080113;
        public static int assets_illustrations_clock=0x7f080114;
        public static int assets_illustrations_coin=0x7f080115;
        public static int assets_illustrations_coin_stack=0x7f080116;
        public static int assets_illustrations_coin_stack_mini=0x7f080117;
        public static int assets_illustrations_coinblack=0x7f080118;
        public static int assets_illustrations_coinfaded=0x7f080119;
        public static int assets_illustrations_coinpurple=0x7f08011a;
        public static int assets_illustrations_computerfriend=0x7f08011b;
        public static int assets_illustrations_dwolla=0x7f08011c;
        public static int assets_illustrations_eyecrossedout=0x7f08011d;
        public static int assets_illustrations_eyeopen=0x7f08011e;
        public static int assets_illustrations_handholdingphone=0x7f08011f;
        public static int assets_illustrations_handwallet=0x7f080120;
        public static int assets_illustrations_ice_cream=0x7f080121;
        public static int assets_illustrations_leaf=0x7f080122;
        public static int assets_illustrations_leftskewx=0x7f080123;
        public static int assets_illustrations_locationsatellite=0x7f080124;
        public static int assets_illustrations_magnifyingglasswitheye=0x7f080125;
        public static int assets_illustrations_mappinline=0x7f080126;
        public static int assets_illustrations_one_card=0x7f080127;
        public static int assets_illustrations_phoneopenbox=0x7f080128;
        public static int assets_illustrations_pi8coins=0x7f080129;
        public static int assets_illustrations_plaid=0x7f08012a;
        public static int assets_illustrations_pocketslantleft=0x7f08012b;
        public static int assets_illustrations_pocketslantright=0x7f08012c;
        public static int assets_illustrations_purplequestionmark=0x7f08012d;
        public static int assets_illustrations_receipt=0x7f08012e;
        public static int assets_illustrations_rewardsgift=0x7f08012f;
        public static int assets_illustrations_rightskewx=0x7f080130;
        public static int assets_illustrations_satellite=0x7f080131;
        public static int assets_illustrations_scales=0x7f080132;
        public static int assets_illustrations_sparkleclear=0x7f080133;
        public static int assets_illustrations_spending_power_header_piggy=0x7f080134;
        public static int assets_illustrations_timelineshort=0x7f080135;
        public static int assets_illustrations_timer=0x7f080136;
        public static int assets_illustrations_trust_hand_with_phone_app=0x7f080137;
        public static int assets_illustrations_zipcoin24=0x7f080138;
        public static int assets_illustrations_zipmouseover=0x7f080139;
        public static int assets_inactivecard=0x7f08013a;
        public static int assets_info=0x7f08013b;
        public static int assets_info_red=0x7f08013c;
        public static int assets_infocirclelip=0x7f08013d;
        public static int assets_infoicondark=0x7f08013e;
        public static int assets_infoicongrey=0x7f08013f;
        public static int assets_infoicongreynew=0x7f080140;
        public static int assets_infoscreena=0x7f080141;
        public static int assets_infoscreenb=0x7f080142;
        public static int assets_infoscreenc=0x7f080143;
        public static int assets_installments=0x7f080144;
        public static int assets_instorebanner=0x7f080145;
        public static int assets_instorebannermap=0x7f080146;
        public static int assets_instorecard=0x7f080147;
        public static int assets_instoresearchresultitem=0x7f080148;
        public static int assets_iphoneaddwallet=0x7f080149;
        public static int assets_kebab=0x7f08014a;
        public static int assets_largequestion=0x7f08014b;
        public static int assets_lightning=0x7f08014c;
        public static int assets_lightning_bolt=0x7f08014d;
        public static int assets_linksimple=0x7f08014e;
        public static int assets_listplus=0x7f08014f;
        public static int assets_location=0x7f080150;
        public static int assets_lockblack=0x7f080151;
        public static int assets_lockblackfill=0x7f080152;
        public static int assets_lockgrey=0x7f080153;
        public static int assets_lockgreyfill=0x7f080154;
        public static int assets_lockiconwarning=0x7f080155;
        public static int assets_logozip=0x7f080156;
        public static int assets_magnifyingglass=0x7f080157;
        public static int assets_magnifyingglassgrey=0x7f080158;
        public static int assets_magnifyingglasspurple=0x7f080159;
        public static int assets_magnifyingglassthin=0x7f08015a;
        public static int assets_magnifythin=0x7f08015b;
        public static int assets_map=0x7f08015c;
        public static int assets_mastercard=0x7f08015d;
        public static int assets_money_envelope=0x7f08015e;
        public static int assets_mucpaymentspecific2=0x7f08015f;
        public static int assets_mucpaymentspecific3=0x7f080160;
        public static int assets_new_thumbsdown_button=0x7f080161;
        public static int assets_new_thumbsup_button=0x7f080162;
        public static int assets_newnote=0x7f080163;
        public static int assets_notcheckedcircle=0x7f080164;
        public static int assets_note=0x7f080165;
        public static int assets_onlineonboard1=0x7f080166;
        public static int assets_onlineonboard2=0x7f080167;
        public static int assets_onlineonboard3=0x7f080168;
        public static int assets_onlineonboard4=0x7f080169;
        public static int assets_onlineonboard5=0x7f08016a;
        public static int assets_ordersheet=0x7f08016b;
        public static int assets_package=0x7f08016c;
        public static int assets_packageincircle=0x7f08016d;
        public static int assets_pay_mobile_groceries_delight=0x7f08016e;
        public static int assets_paywithzip1=0x7f08016f;
        public static int assets_paywithzip2=0x7f080170;
        public static int assets_paywithzip3=0x7f080171;
        public static int assets_paywithzip4=0x7f080172;
        public static int assets_paywithzip5=0x7f080173;
        public static int assets_paywithzipamazonedu=0x7f080174;
        public static int assets_paywithzipedu=0x7f080175;
        public static int assets_paywithzipmultiusecard=0x7f080176;
        public static int assets_pencil=0x7f080177;
        public static int assets_pencilpurple=0x7f080178;
        public static int assets_pencilsimple=0x7f080179;
        public static int assets_phone_in_open_hand=0x7f08017a;
        public static int assets_physicalcard=0x7f08017b;
        public static int assets_physicalcardfront=0x7f08017c;
        public static int assets_playcircle=0x7f08017d;
        public static int assets_plus=0x7f08017e;
        public static int assets_prefilledumodalimage=0x7f08017f;
        public static int assets_prefilledustatic=0x7f080180;
        public static int assets_presentincircle=0x7f080181;
        public static int assets_pricetag=0x7f080182;
        public static int assets_progresscircle0=0x7f080183;
        public static int assets_progresscircle1=0x7f080184;
        public static int assets_progresscircle2=0x7f080185;
        public static int assets_progresscircle3=0x7f080186;
        public static int assets_progresscircle4=0x7f080187;
        public static int assets_purplecheckincircle=0x7f080188;
        public static int assets_question=0x7f080189;
        public static int assets_questioncolor=0x7f08018a;
        public static int assets_questionmark=0x7f08018b;
        public static int assets_questionpurple16=0x7f08018c;
        public static int assets_questionpurplelightest=0x7f08018d;
        public static int assets_receiptincircle=0x7f08018e;
        public static int assets_refreshpurple=0x7f08018f;
        public static int assets_refreshreverse=0x7f080190;
        public static int assets_refund_icon=0x7f080191;
        public static int assets_repeat=0x7f080192;
        public static int assets_searchicon=0x7f080193;
        public static int assets_searchicon1=0x7f080194;
        public static int assets_searchicondark=0x7f080195;
        public static int assets_shoppingbag=0x7f080196;
        public static int assets_shoppingbagpurple=0x7f080197;
        public static int assets_shoppingbasket=0x7f080198;
        public static int assets_shoppingcart=0x7f080199;
        public static int assets_sparkle=0x7f08019a;
        public static int assets_speech_bubble=0x7f08019b;
        public static int assets_speech_bubble_faq=0x7f08019c;
        public static int assets_splitzipcard=0x7f08019d;
        public static int assets_splitzipcardgray=0x7f08019e;
        public static int assets_stepfour=0x7f08019f;
        public static int assets_stepone=0x7f0801a0;
        public static int assets_stepthree=0x7f0801a1;
        public static int assets_steptwo=0x7f0801a2;
        public static int assets_stop_watch=0x7f0801a3;
        public static int assets_sunglass_hut_large=0x7f0801a4;
        public static int assets_tap__pay_receipt=0x7f0801a5;
        public static int assets_tappay=0x7f0801a6;
        public static int assets_tappaygray=0x7f0801a7;
        public static int assets_thumbsdown=0x7f0801a8;
        public static int assets_thumbsup=0x7f0801a9;
        public static int assets_tilted_phone_bank_link=0x7f0801aa;
        public static int assets_timecalendar=0x7f0801ab;
        public static int assets_timeline=0x7f0801ac;
        public static int assets_toggleright=0x7f0801ad;
        public static int assets_topmerchantsstatic=0x7f0801ae;
        public static int assets_trackermark1=0x7f0801af;
        public static int assets_trackermark2=0x7f0801b0;
        public static int assets_trackermark3=0x7f0801b1;
        public static int assets_trackermark4=0x7f0801b2;
        public static int assets_trackermark5=0x7f0801b3;
        public static int assets_transparent_terms=0x7f0801b4;
        public static int assets_transunionlogo=0x7f0801b5;
        public static int assets_trash=0x7f0801b6;
        public static int assets_trash_1=0x7f0801b7;
        public static int assets_twocards=0x7f0801b8;
        public static int assets_uncheckedcircle=0x7f0801b9;
        public static int assets_victorias_secret=0x7f0801ba;
        public static int assets_virtualcard=0x7f0801bb;
        public static int assets_visa=0x7f0801bc;
        public static int assets_walmart_logo=0x7f0801bd;
        public static int assets_walmart_spark=0x7f0801be;
        public static int assets_warning=0x7f0801bf;
        public static int assets_warning_triangle=0x7f0801c0;
        public static int assets_warningcirclefilled=0x7f0801c1;
        public static int assets_warningcirclepurple=0x7f0801c2;
        public static int assets_warningcirclered=0x7f0801c3;
        public static int assets_warningicon=0x7f0801c4;
        public static int assets_waystopay=0x7f0801c5;
        public static int assets_wip_assetzipcard=0x7f0801c6;
        public static int assets_worldicon=0x7f0801c7;
        public static int assets_x=0x7f0801c8;
        public static int assets_xcircle=0x7f0801c9;
        public static int assets_xcirclefill=0x7f0801ca;
        public static int assets_zip_logo=0x7f0801cb;
        public static int assets_zipcard=0x7f0801cc;
        public static int assets_zipcardcolors=0x7f0801cd;
        public static int assets_zipcardhomebanner=0x7f0801ce;
        public static int assets_zipcardicon=0x7f0801cf;
        public static int assets_zipcardsmall=0x7f0801d0;
        public static int assets_zipcardsplit=0x7f0801d1;
        public static int assets_zipcoin=0x7f0801d2;
        public static int assets_zipexperianlogo=0x7f0801d3;
        public static int assets_ziplogonew=0x7f0801d4;
        public static int assets_ziplogowhite=0x7f0801d5;
        public static int assets_zipself=0x7f0801d6;
        public static int background_splash=0x7f0801da;
        public static int ic_launcher_background=0x7f080266;
        public static int ic_launcher_foreground=0x7f080267;
        public static int ic_launcher_monochrome=0x7f080268;
        public static int node_modules_reactnative_libraries_newappscreen_components_logo=0x7f0802bb;
        public static int node_modules_reactnativeblastedimage_assets_imageerror=0x7f0802bc;
        public static int node_modules_reactnativecalendars_src_calendar_img_next=0x7f0802bd;
        public static int node_modules_reactnativecalendars_src_calendar_img_previous=0x7f0802be;
        public static int node_modules_reactnativecalendars_src_img_down=0x7f0802bf;
        public static int node_modules_reactnativecalendars_src_img_up=0x7f0802c0;
        public static int node_modules_reactnativedropdownalert_assets_cancel=0x7f0802c1;
        public static int node_modules_reactnativedropdownalert_assets_error=0x7f0802c2;
        public static int node_modules_reactnativedropdownalert_assets_info=0x7f0802c3;
        public static int node_modules_reactnativedropdownalert_assets_success=0x7f0802c4;
        public static int node_modules_reactnativedropdownalert_assets_warn=0x7f0802c5;
        public static int node_modules_reactnativeradar_dist_ui_back=0x7f0802c6;
        public static int node_modules_reactnativeradar_dist_ui_close=0x7f0802c7;
        public static int node_modules_reactnativeradar_dist_ui_maplogo=0x7f0802c8;
        public static int node_modules_reactnativeradar_dist_ui_marker=0x7f0802c9;
        public static int node_modules_reactnativeradar_dist_ui_radarlogo=0x7f0802ca;
        public static int node_modules_reactnativeradar_dist_ui_search=0x7f0802cb;
        public static int node_modules_reactnavigation_elements_src_assets_backicon=0x7f0802cc;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask=0x7f0802cd;
        public static int rn_edit_text_material=0x7f0803da;
        public static int zip_logo_splash_screen=0x7f0804e4;
        public static int zip_logo_svg=0x7f0804e5;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port=0x7f0b004c;
    }

    public static final class layout {
        private layout() {}

        public static int launch_screen=0x7f0d0074;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f100000;
        public static int ic_launcher_round=0x7f100001;
    }

    public static final class string {
        private string() {}

        public static int BRAZE_ANDROID_API_KEY=0x7f130000;
        public static int BRAZE_IOS_API_KEY=0x7f130001;
        public static int INTERCOM_ANDROID_API_KEY=0x7f130002;
        public static int INTERCOM_APP_ID=0x7f130003;
        public static int INTERCOM_IOS_API_KEY=0x7f130004;
        public static int DRANEBEX_IOS_API_KEY=0x7f130005;
        public static int RADAR_PUBLISHABLE_KEY=0x7f130006;
        public static int DRANEBEX_ANDROID_API_KEY=0x7f130007;
        public static int dranebex_api_base_url=0x7f130008;

        public static int app_name=0x7f13002a;
        public static int com_braze_firebase_cloud_messaging_sender_id=0x7f13006b;
        public static int default_web_client_id=0x7f13009a;
        public static int facebook_app_id=0x7f1300ae;
        public static int fb_login_protocol_scheme=0x7f1300b5;
        public static int firebase_database_url=0x7f1300f1;
        public static int gcm_defaultSenderId=0x7f1300f2;
        public static int google_api_key=0x7f1300fa;
        public static int google_app_id=0x7f1300fb;
        public static int google_crash_reporting_api_key=0x7f1300fc;
        public static int google_storage_bucket=0x7f1300fd;
        public static int project_id=0x7f130202;
    }

    public static final class style {
        private style() {}

        public static int AppTheme=0x7f14000d;
        public static int Theme_App_Starting=0x7f140336;
    }

    public static final class xml {
        private xml() {}

        public static int file_provider_paths=0x7f160000;
        public static int network_security_config=0x7f160003;
    }
}

package com.vellavex.lobby;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int semitransparent=0x7f040003;
        public static final int transparent=0x7f040000;
        public static final int transparent1=0x7f040002;
        public static final int white=0x7f040001;
    }
    public static final class drawable {
        public static final int arrow=0x7f020000;
        public static final int billing_back=0x7f020001;
        public static final int billing_bottom_back=0x7f020002;
        public static final int billing_middle_back=0x7f020003;
        public static final int billing_table_row=0x7f020004;
        public static final int billing_top_back=0x7f020005;
        public static final int btn_billing_cancel=0x7f020006;
        public static final int btn_billing_normal=0x7f020007;
        public static final int btn_billing_press=0x7f020008;
        public static final int btn_bycredits=0x7f020009;
        public static final int btn_cancel_normal=0x7f02000a;
        public static final int btn_cancel_press=0x7f02000b;
        public static final int btn_check_off_crop=0x7f02000c;
        public static final int btn_check_on_crop=0x7f02000d;
        public static final int btn_guestplay_cancel=0x7f02000e;
        public static final int btn_newuser_login=0x7f02000f;
        public static final int btn_play_login=0x7f020010;
        public static final int but_change_acc=0x7f020011;
        public static final int cell_shape=0x7f020012;
        public static final int gallery_download=0x7f020013;
        public static final int gallery_play=0x7f020014;
        public static final int gallery_update=0x7f020015;
        public static final int ic_launcher=0x7f020016;
        public static final int icon=0x7f020017;
        public static final int lb_account_login=0x7f020018;
        public static final int lb_password_login=0x7f020019;
        public static final int lb_rememberme_login=0x7f02001a;
        public static final int lobby_acc_bal=0x7f02001b;
        public static final int lobby_acc_name=0x7f02001c;
        public static final int lobby_bottom_back=0x7f02001d;
        public static final int lobby_common_back=0x7f02001e;
        public static final int lobby_fade=0x7f02001f;
        public static final int lobby_logout_normal=0x7f020020;
        public static final int lobby_logout_press=0x7f020021;
        public static final int lobby_message_text=0x7f020022;
        public static final int lobby_middle_back=0x7f020023;
        public static final int lobby_top_back=0x7f020024;
        public static final int round_rect=0x7f020025;
        public static final int wellcome_back=0x7f020026;
    }
    public static final class id {
        public static final int AccountBalanceLayout=0x7f070024;
        public static final int AccountLayout=0x7f070026;
        public static final int BillingLayout=0x7f070001;
        public static final int BillingMainLayout=0x7f070000;
        public static final int BottomBar=0x7f07001e;
        public static final int ImageViewLayout=0x7f07001a;
        public static final int MainLayout=0x7f070018;
        public static final int MainMessageLayout=0x7f07003e;
        public static final int MessagesLayout=0x7f070022;
        public static final int MiddleBar=0x7f07001c;
        public static final int OKButton=0x7f070007;
        public static final int TopBar=0x7f070019;
        public static final int WellcomeLayout=0x7f07003f;
        public static final int WellcomeMessgeText=0x7f070040;
        public static final int billingBottomLayout=0x7f070006;
        public static final int billingCancel=0x7f070003;
        public static final int billingTable=0x7f070005;
        public static final int billingTableLayout=0x7f070004;
        public static final int billingTitleLayout=0x7f070002;
        public static final int borderLayout=0x7f070008;
        public static final int bottomAccountText=0x7f070027;
        public static final int bottomMiddleBar=0x7f070021;
        public static final int btn_cancel=0x7f070036;
        public static final int btn_new_user=0x7f070015;
        public static final int btn_play=0x7f070017;
        public static final int btn_reg_close=0x7f07003d;
        public static final int btn_reg_continue=0x7f07003b;
        public static final int btn_reg_tryagain=0x7f07003c;
        public static final int btn_register=0x7f070035;
        public static final int buttonLoginAccLayout=0x7f070016;
        public static final int cb_remember=0x7f070012;
        public static final int changeAccButton=0x7f070020;
        public static final int changeAccLayout=0x7f07001f;
        public static final int checkboxRLayout=0x7f070011;
        public static final int contentLayout=0x7f070009;
        public static final int ed_pass=0x7f070010;
        public static final int ed_reg_email=0x7f07002f;
        public static final int ed_reg_pass=0x7f070033;
        public static final int ed_user=0x7f07000d;
        public static final int iconGallery=0x7f07001d;
        public static final int lb_pass=0x7f07000f;
        public static final int lb_user=0x7f07000b;
        public static final int linearLayout1=0x7f07002d;
        public static final int linearLayout2=0x7f070031;
        public static final int lobbyBalanceText=0x7f070025;
        public static final int lobbyMessageText=0x7f070023;
        public static final int new_userLayout=0x7f070014;
        public static final int passLayout=0x7f07000e;
        public static final int progressBar1=0x7f070038;
        public static final int reg_buttonLayout=0x7f070034;
        public static final int reg_contentLayout=0x7f07002b;
        public static final int reg_passLayout=0x7f070030;
        public static final int reg_progressLayout=0x7f070037;
        public static final int reg_statusLayout=0x7f07003a;
        public static final int reg_userLayout=0x7f07002c;
        public static final int relativeLayout1=0x7f07002a;
        public static final int rm_lb=0x7f070013;
        public static final int titleLayout=0x7f070028;
        public static final int topBack=0x7f07001b;
        public static final int txtEmail=0x7f07002e;
        public static final int txtPassword=0x7f070032;
        public static final int txtProgress=0x7f070039;
        public static final int txtTitle=0x7f070029;
        public static final int userLayout=0x7f07000a;
        public static final int userimagelayout=0x7f07000c;
    }
    public static final class layout {
        public static final int billing=0x7f030000;
        public static final int login_dialog=0x7f030001;
        public static final int main=0x7f030002;
        public static final int register_dialog=0x7f030003;
        public static final int welcome_message=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int billing_desc=0x7f050003;
        public static final int hello=0x7f050000;
        public static final int test_message=0x7f050002;
    }
    public static final class style {
        public static final int BtnStyle=0x7f060000;
    }
}

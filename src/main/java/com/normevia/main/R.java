package com.normevia.main;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int account_icon=0x7f020000;
        public static final int bg=0x7f020001;
        public static final int btn_style_one_focused=0x7f020002;
        public static final int btn_style_one_normal=0x7f020003;
        public static final int btn_style_one_pressed=0x7f020004;
        public static final int checkbox_iphone=0x7f020005;
        public static final int checkbox_off=0x7f020006;
        public static final int checkbox_on=0x7f020007;
        public static final int checkswitch_bottom=0x7f020008;
        public static final int checkswitch_btn_pressed=0x7f020009;
        public static final int checkswitch_btn_unpressed=0x7f02000a;
        public static final int checkswitch_frame=0x7f02000b;
        public static final int checkswitch_mask=0x7f02000c;
        public static final int conbg=0x7f02000d;
        public static final int dabai=0x7f02000e;
        public static final int dabaiclose=0x7f02000f;
        public static final int datebg=0x7f020010;
        public static final int delete_selector=0x7f020011;
        public static final int down=0x7f020012;
        public static final int edit_indicator=0x7f020013;
        public static final int ic_launche2r=0x7f020014;
        public static final int ic_launcher=0x7f020015;
        public static final int icon_user=0x7f020016;
        public static final int ios7_btn=0x7f020017;
        public static final int ios7_switch_off=0x7f020018;
        public static final int ios7_switch_on=0x7f020019;
        public static final int keyboard=0x7f02001a;
        public static final int login_button_bg=0x7f02001b;
        public static final int login_edit_normal=0x7f02001c;
        public static final int login_edit_pressed=0x7f02001d;
        public static final int login_edittext_bg=0x7f02001e;
        public static final int mainbg=0x7f02001f;
        public static final int mainbg2=0x7f020020;
        public static final int remark_con_bg=0x7f020021;
        public static final int round_button=0x7f020022;
        public static final int round_button_record=0x7f020023;
        public static final int search_clear_normal=0x7f020024;
        public static final int search_clear_pressed=0x7f020025;
        public static final int suona=0x7f020026;
        public static final int switch_btn=0x7f020027;
        public static final int switch_btn_off=0x7f020028;
        public static final int switch_btn_on=0x7f020029;
        public static final int switch_btn_slipper=0x7f02002a;
        public static final int toggle_btn=0x7f02002b;
        public static final int toggle_btn_checked=0x7f02002c;
        public static final int toggle_btn_unchecked=0x7f02002d;
    }
    public static final class id {
        public static final int action_settings=0x7f09002c;
        public static final int addNewRemark=0x7f09002e;
        public static final int broadcastTextView=0x7f090023;
        public static final int button=0x7f09000e;
        public static final int checkbox=0x7f090019;
        public static final int conFlag=0x7f090010;
        public static final int content=0x7f090003;
        public static final int content_frame=0x7f090000;
        public static final int dateDiv=0x7f090006;
        public static final int dateShow=0x7f090007;
        public static final int datepicker=0x7f090008;
        public static final int delRem=0x7f09001d;
        public static final int editRepNum=0x7f09000d;
        public static final int edtpsd=0x7f09001e;
        public static final int edtpsw=0x7f090018;
        public static final int edtuser=0x7f090017;
        public static final int httpid=0x7f090012;
        public static final int id=0x7f090011;
        public static final int inputmodeKeyboard=0x7f090002;
        public static final int inputmodeSuona=0x7f090001;
        public static final int listView=0x7f090025;
        public static final int login=0x7f09001a;
        public static final int mediaPathT=0x7f090016;
        public static final int playSound=0x7f09001c;
        public static final int record=0x7f090004;
        public static final int register=0x7f090020;
        public static final int remarkItem=0x7f09000f;
        public static final int remlist=0x7f090024;
        public static final int repeat=0x7f090014;
        public static final int repeatNum=0x7f090015;
        public static final int reppsd=0x7f09001f;
        public static final int setSys=0x7f090026;
        public static final int setting=0x7f09002d;
        public static final int spinner2=0x7f09000c;
        public static final int switchIfOpenRecordSound=0x7f09002a;
        public static final int switchIfOpenSound=0x7f090028;
        public static final int switchIfOpenSpeech=0x7f090029;
        public static final int switchIfOpenVibrator=0x7f09002b;
        public static final int switchIfofenOpen=0x7f090027;
        public static final int timeDiv=0x7f090009;
        public static final int timeShow=0x7f09000a;
        public static final int timepicker=0x7f09000b;
        public static final int toDateT=0x7f090005;
        public static final int toRegister=0x7f09001b;
        public static final int totime=0x7f090013;
        public static final int widgetDiv=0x7f090021;
        public static final int widgetImg=0x7f090022;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int item=0x7f030001;
        public static final int login=0x7f030002;
        public static final int popwindow=0x7f030003;
        public static final int register=0x7f030004;
        public static final int remark_appwidget=0x7f030005;
        public static final int remarks_list=0x7f030006;
        public static final int settings=0x7f030007;
    }
    public static final class menu {
        public static final int main=0x7f080000;
        public static final int remark_list_menu=0x7f080001;
    }
    public static final class raw {
        public static final int balalala=0x7f050000;
        public static final int hello_im_baymax=0x7f050001;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int cli_app_name=0x7f060001;
        public static final int comeTime=0x7f060003;
        public static final int hello_world=0x7f060006;
        public static final int remarkContent=0x7f060004;
        public static final int repeat=0x7f060002;
        public static final int todayRemarkList=0x7f060005;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070001;
        public static final int AppTheme=0x7f070002;
        public static final int MyTheme=0x7f070000;
    }
    public static final class xml {
        public static final int remark_widget_conf=0x7f040000;
    }
}

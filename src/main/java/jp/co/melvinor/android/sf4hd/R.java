package jp.co.melvinor.android.sf4hd;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg_chl=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class id {
        public static final int button_back=0x7f060005;
        public static final int button_discover=0x7f060007;
        public static final int button_scan=0x7f060004;
        public static final int new_devices=0x7f060003;
        public static final int paired_devices=0x7f060001;
        public static final int status_text=0x7f060008;
        public static final int textview=0x7f060006;
        public static final int title_new_devices=0x7f060002;
        public static final int title_paired_devices=0x7f060000;
        public static final int video=0x7f060009;
    }
    public static final class layout {
        public static final int device_list=0x7f030000;
        public static final int device_name=0x7f030001;
        public static final int main=0x7f030002;
        public static final int main0=0x7f030003;
        public static final int mainlg=0x7f030004;
        public static final int movie=0x7f030005;
    }
    public static final class raw {
        public static final int sf4op=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int cancel_button=0x7f05000c;
        public static final int checklicense_dialog_message=0x7f050002;
        public static final int exit_button=0x7f05000d;
        public static final int hello=0x7f050000;
        public static final int no_lgworld_dialog_message=0x7f050006;
        public static final int no_lgworld_dialog_title=0x7f050005;
        public static final int no_network_dialog_message=0x7f050008;
        public static final int no_network_dialog_title=0x7f050007;
        public static final int ok_button=0x7f05000b;
        public static final int unlicensed_dialog_message=0x7f050004;
        public static final int unlicensed_dialog_title=0x7f050003;
        public static final int warning_dialog_message=0x7f05000a;
        public static final int warning_dialog_title=0x7f050009;
    }
}

package com.valtero.android.sportsbook;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int splash=0x7f020001;
    }
    public static final class id {
        public static final int indeterminate_progress=0x7f060002;
        public static final int splash=0x7f060001;
        public static final int splash_container=0x7f060000;
        public static final int sportsbook=0x7f060003;
    }
    public static final class layout {
        public static final int activity_sportsbook=0x7f030000;
    }
    public static final class string {
        public static final int all_notifsoff_popup_bt_cancel=0x7f040011;
        public static final int all_notifsoff_popup_bt_on=0x7f040010;
        public static final int all_notifsoff_popup_msg=0x7f04000f;
        public static final int all_notifsoff_popup_title=0x7f04000e;
        public static final int app_id=0x7f040000;
        public static final int app_name=0x7f040001;
        public static final int button_download=0x7f040009;
        public static final int button_try_again=0x7f04000a;
        public static final int dialog_connection_error_description=0x7f040008;
        public static final int dialog_download_error_description=0x7f040007;
        public static final int dialog_downloading_description=0x7f040003;
        public static final int dialog_downloading_title=0x7f040002;
        public static final int dialog_mandatory_update_description=0x7f040005;
        public static final int dialog_not_enough_memory_description=0x7f040004;
        public static final int dialog_optional_update_description=0x7f040006;
        public static final int football_extra_time=0x7f04001b;
        public static final int football_final_score=0x7f04001c;
        public static final int football_full_time=0x7f04001a;
        public static final int football_goal=0x7f040019;
        public static final int football_half_time=0x7f040017;
        public static final int football_kick_off=0x7f040016;
        public static final int football_red_card=0x7f040018;
        public static final int hr_final_score=0x7f040022;
        public static final int hr_match_start=0x7f040020;
        public static final int hr_match_start_msg=0x7f040021;
        public static final int hr_non_runner=0x7f040023;
        public static final int pns_diffusion_url=0x7f04000b;
        public static final int pns_request_type=0x7f04000d;
        public static final int pns_topic_name=0x7f04000c;
        public static final int sport_notifsoff_popup_bt_cancel=0x7f040015;
        public static final int sport_notifsoff_popup_bt_on=0x7f040014;
        public static final int sport_notifsoff_popup_msg=0x7f040013;
        public static final int sport_notifsoff_popup_title=0x7f040012;
        public static final int tennis_end_of_set=0x7f04001e;
        public static final int tennis_final_score=0x7f04001f;
        public static final int tennis_match_start=0x7f04001d;
    }
    public static final class style {
        public static final int SportsbookBaseTheme=0x7f050001;
        public static final int SportsbookTheme=0x7f050000;
    }
}

package com.tt.ttdemoforsdk;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static int bg1=0x7f040000;
        public static int bg2=0x7f040001;
        public static int bg3=0x7f040002;
        public static int bg4=0x7f040003;
    }
    public static final class dimen {
        public static int activity_horizontal_margin=0x7f050000;
        public static int activity_vertical_margin=0x7f050001;
        public static int font18=0x7f050003;
        public static int font24=0x7f050002;
    }
    public static final class drawable {
        public static int cloud2=0x7f020000;
        public static int ic_launcher=0x7f020001;
        public static int ic_launcher1=0x7f020002;
        public static int icon=0x7f020003;
        public static int native2=0x7f020004;
        public static int nod=0x7f020005;
        public static int play=0x7f020006;
        public static int textview_shape=0x7f020007;
        public static int yiliang=0x7f020008;
    }
    public static final class id {
        public static int TextView1=0x7f0a000c;
        public static int action_settings=0x7f0a000d;
        public static int imageView1=0x7f0a0000;
        public static int imageView2=0x7f0a0003;
        public static int listView_cloud=0x7f0a0002;
        public static int listView_native=0x7f0a0005;
        public static int listadapter_linear=0x7f0a000b;
        public static int textView1=0x7f0a0001;
        public static int textView2=0x7f0a0004;
        public static int work_button1=0x7f0a0009;
        public static int work_button2=0x7f0a000a;
        public static int work_textView1=0x7f0a0008;
        public static int work_textView2=0x7f0a0007;
        public static int work_volume_progress_bar=0x7f0a0006;
    }
    public static final class integer {
        public static int linehight=0x7f060000;
    }
    public static final class layout {
        public static int activity_main=0x7f030000;
        public static int activity_work=0x7f030001;
        public static int listadapter=0x7f030002;
    }
    public static final class menu {
        public static int main=0x7f090000;
        public static int work=0x7f090001;
    }
    public static final class string {
        public static int action_settings=0x7f070002;
        public static int app_name=0x7f070000;
        public static int cloud_test_title=0x7f070004;
        public static int cn_sent_rec_audio=0x7f070017;
        public static int cn_sent_rec_core=0x7f070008;
        public static int cn_sent_rec_refText=0x7f07000f;
        public static int cn_sent_score_audio=0x7f070015;
        public static int cn_sent_score_core=0x7f070006;
        public static int cn_sent_score_refText=0x7f07000d;
        public static int cn_word_score_audio=0x7f070016;
        public static int cn_word_score_core=0x7f070007;
        public static int cn_word_score_refText=0x7f07000e;
        public static int en_pred_exam_audio=0x7f07001b;
        public static int en_pred_exam_core=0x7f07000c;
        public static int en_pred_exam_refText=0x7f070013;
        public static int en_sent_rec_audio=0x7f07001a;
        public static int en_sent_rec_core=0x7f07000b;
        public static int en_sent_rec_refText=0x7f070012;
        public static int en_sent_score_audio=0x7f070018;
        public static int en_sent_score_core=0x7f070009;
        public static int en_sent_score_refText=0x7f070010;
        public static int en_word_score_audio=0x7f070019;
        public static int en_word_score_core=0x7f07000a;
        public static int en_word_score_refText=0x7f070011;
        public static int hello_world=0x7f070001;
        public static int native_resources=0x7f070014;
        public static int native_test_title=0x7f070005;
        public static int title_activity_work=0x7f070003;
    }
    public static final class style {
        public static int AppBaseTheme=0x7f080000;
        public static int AppTheme=0x7f080001;
    }
}

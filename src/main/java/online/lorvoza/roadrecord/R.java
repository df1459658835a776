package online.lorvoza.roadrecord;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_dashcam_background = 0x7f0800af;
        public static int ic_dashcam_foreground = 0x7f0800b0;
        public static int ic_haru_brand = 0x7f0800b1;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        private mipmap() {}
    }

    public static final class string {
        public static int accuracy = 0x7f10001b;
        public static int address = 0x7f10001c;
        public static int address_wait = 0x7f10001d;
        public static int ai = 0x7f10001e;
        public static int ai_candidate = 0x7f10001f;
        public static int ai_candidate_detail = 0x7f100020;
        public static int ai_detected = 0x7f100021;
        public static int ai_failed = 0x7f100022;
        public static int ai_loading = 0x7f100023;
        public static int ai_none = 0x7f100024;
        public static int ai_note = 0x7f100025;
        public static int ai_overlay = 0x7f100026;
        public static int all = 0x7f100027;
        public static int app_name = 0x7f100029;
        public static int bus = 0x7f10002a;
        public static int busy = 0x7f10002b;
        public static int camera_permission_hint = 0x7f100033;
        public static int cancel = 0x7f100034;
        public static int capture_header = 0x7f100035;
        public static int car = 0x7f100036;
        public static int cat_bus = 0x7f100037;
        public static int cat_center = 0x7f100038;
        public static int cat_lane = 0x7f100039;
        public static int cat_other = 0x7f10003a;
        public static int cat_parking = 0x7f10003b;
        public static int cat_signal = 0x7f10003c;
        public static int channel = 0x7f10003d;
        public static int classify = 0x7f10003e;
        public static int close = 0x7f10003f;
        public static int company_name = 0x7f100040;
        public static int confirm = 0x7f100041;
        public static int confirmed = 0x7f100042;
        public static int coordinates = 0x7f100043;
        public static int days = 0x7f100044;
        public static int delete = 0x7f100045;
        public static int delete_question = 0x7f100046;
        public static int device_time = 0x7f100047;
        public static int dismissed = 0x7f100048;
        public static int empty = 0x7f100049;
        public static int error = 0x7f10004a;
        public static int export = 0x7f10007f;
        public static int export_done = 0x7f100080;
        public static int export_failed = 0x7f100081;
        public static int export_question = 0x7f100082;
        public static int exporting = 0x7f100083;
        public static int fill = 0x7f100084;
        public static int fit = 0x7f100085;
        public static int forever = 0x7f100086;
        public static int gps_mock = 0x7f100087;
        public static int gps_stale = 0x7f100088;
        public static int gps_wait = 0x7f100089;
        public static int is_protected = 0x7f10008a;
        public static int language = 0x7f10008b;
        public static int library = 0x7f10008c;
        public static int location_optional = 0x7f10008d;
        public static int motorcycle = 0x7f10008e;
        public static int mute = 0x7f10008f;
        public static int no_audio = 0x7f100090;
        public static int no_fields = 0x7f100091;
        public static int no_supported = 0x7f100092;
        public static int notification = 0x7f100093;
        public static int ordinary = 0x7f100094;
        public static int overlay = 0x7f100095;
        public static int permission_settings = 0x7f100096;
        public static int permissions = 0x7f100097;
        public static int plate = 0x7f100098;
        public static int play = 0x7f100099;
        public static int playback = 0x7f10009a;
        public static int playback_speed = 0x7f10009b;
        public static int player_error = 0x7f10009c;
        public static int privacy_policy = 0x7f10009d;
        public static int privacy_section = 0x7f10009e;
        public static int profile_applied = 0x7f10009f;
        public static int profile_applying = 0x7f1000a0;
        public static int profile_failed = 0x7f1000a1;
        public static int profile_loading = 0x7f1000a2;
        public static int profile_locked = 0x7f1000a3;
        public static int profile_note = 0x7f1000a4;
        public static int protect = 0x7f1000a5;
        public static int protect_short = 0x7f1000a6;
        public static int protected_done = 0x7f1000a7;
        public static int quality = 0x7f1000a8;
        public static int ratio = 0x7f1000a9;
        public static int ready = 0x7f1000aa;
        public static int record = 0x7f1000ab;
        public static int record_note = 0x7f1000ac;
        public static int record_short = 0x7f1000ad;
        public static int recording = 0x7f1000ae;
        public static int recordings_note = 0x7f1000af;
        public static int reject = 0x7f1000b0;
        public static int report_note = 0x7f1000b1;
        public static int retention = 0x7f1000b2;
        public static int retention_note = 0x7f1000b3;
        public static int retry = 0x7f1000b4;
        public static int review = 0x7f1000b5;
        public static int review_short = 0x7f1000b6;
        public static int saved = 0x7f1000b7;
        public static int screen_ratio = 0x7f1000b8;
        public static int seek_candidate = 0x7f1000ba;
        public static int segment_duration = 0x7f1000bb;
        public static int segment_minutes = 0x7f1000bc;
        public static int segment_note = 0x7f1000bd;
        public static int series_name = 0x7f1000be;
        public static int settings = 0x7f1000bf;
        public static int settings_note = 0x7f1000c0;
        public static int size = 0x7f1000c1;
        public static int speed = 0x7f1000c2;
        public static int speed_wait = 0x7f1000c3;
        public static int starting = 0x7f1000c4;
        public static int stop = 0x7f1000c6;
        public static int storage_low = 0x7f1000c7;
        public static int storage_section = 0x7f1000c8;
        public static int system = 0x7f1000c9;
        public static int time = 0x7f1000ca;
        public static int toggle_protect = 0x7f1000cb;
        public static int truck = 0x7f1000cc;
        public static int unmute = 0x7f1000cd;
        public static int unreviewed = 0x7f1000ce;
        public static int video_info = 0x7f1000cf;
        public static int video_profile = 0x7f1000d0;
        public static int with_audio = 0x7f1000d1;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f110005;

        private style() {}
    }

    public static final class xml {
        public static int locales_config = 0x7f130000;

        private xml() {}
    }
}

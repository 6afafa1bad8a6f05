package app.alvitro;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int ic_bg = 0x7f050040;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_add = 0x7f07006c;
        public static int ic_back_arrow = 0x7f07006d;
        public static int ic_check = 0x7f070074;
        public static int ic_contacts = 0x7f070075;
        public static int ic_edit = 0x7f070076;
        public static int ic_fg = 0x7f070077;
        public static int ic_link = 0x7f070078;
        public static int ic_message = 0x7f070079;
        public static int ic_more = 0x7f07007a;
        public static int ic_person_add = 0x7f07007b;
        public static int ic_phone = 0x7f07007c;
        public static int ic_place = 0x7f07007d;
        public static int ic_route = 0x7f07007e;
        public static int ic_settings = 0x7f07007f;
        public static int ic_sort = 0x7f070080;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {

        private string() {
        }

        public static int about = 0x7f0d001b;
        public static int about_tagline = 0x7f0d001c;
        public static int add = 0x7f0d001d;
        public static int already_there = 0x7f0d001e;
        public static int app_name = 0x7f0d0020;
        public static int bad_number = 0x7f0d0021;
        public static int book_count = 0x7f0d0022;
        public static int buttons_note = 0x7f0d0023;
        public static int call = 0x7f0d0024;
        public static int cancel = 0x7f0d002c;
        public static int clear = 0x7f0d002d;
        public static int close = 0x7f0d002e;
        public static int code_bad = 0x7f0d002f;
        public static int code_ok = 0x7f0d0030;
        public static int contact_email = 0x7f0d0043;
        public static int contact_saved = 0x7f0d0044;
        public static int contacts = 0x7f0d0045;
        public static int copy_text = 0x7f0d0046;
        public static int delete = 0x7f0d0047;
        public static int delete_ask = 0x7f0d0048;
        public static int details = 0x7f0d0049;
        public static int disconnect = 0x7f0d004a;
        public static int disconnect_ask = 0x7f0d004b;
        public static int ed_add = 0x7f0d004c;
        public static int ed_addresses = 0x7f0d004d;
        public static int ed_details = 0x7f0d004e;
        public static int ed_edit = 0x7f0d004f;
        public static int ed_group = 0x7f0d0050;
        public static int ed_level = 0x7f0d0051;
        public static int ed_level_note = 0x7f0d0052;
        public static int ed_lines_note = 0x7f0d0053;
        public static int ed_link = 0x7f0d0054;
        public static int ed_name = 0x7f0d0055;
        public static int ed_note = 0x7f0d0056;
        public static int ed_note2 = 0x7f0d0057;
        public static int ed_number = 0x7f0d0058;
        public static int ed_numbers = 0x7f0d0059;
        public static int ed_paste = 0x7f0d005a;
        public static int ed_paste_none = 0x7f0d005b;
        public static int ed_people = 0x7f0d005c;
        public static int ed_phrases = 0x7f0d005d;
        public static int ed_phrases_note = 0x7f0d005e;
        public static int edit_phrases = 0x7f0d005f;
        public static int empty_add = 0x7f0d0060;
        public static int empty_example = 0x7f0d0061;
        public static int empty_text = 0x7f0d0062;
        public static int empty_title = 0x7f0d0063;
        public static int err_answer = 0x7f0d0064;
        public static int err_http = 0x7f0d0065;
        public static int err_many = 0x7f0d0066;
        public static int err_net = 0x7f0d0067;
        public static int err_notallowed = 0x7f0d0068;
        public static int err_wrongcode = 0x7f0d0069;
        public static int example_added = 0x7f0d006a;
        public static int example_there = 0x7f0d006b;
        public static int export = 0x7f0d006c;
        public static int export_copied = 0x7f0d006d;
        public static int fetch_contacts = 0x7f0d006e;
        public static int fetch_failed = 0x7f0d006f;
        public static int fetch_partial = 0x7f0d0070;
        public static int filter_all = 0x7f0d0071;
        public static int filter_not_in = 0x7f0d0072;
        public static int help = 0x7f0d0073;
        public static int help_text = 0x7f0d0074;
        public static int help_title = 0x7f0d0075;
        public static int import_ = 0x7f0d0076;
        public static int import_bad = 0x7f0d0077;
        public static int import_done = 0x7f0d0078;
        public static int import_file = 0x7f0d0079;
        public static int import_hint = 0x7f0d007a;
        public static int import_note = 0x7f0d007b;
        public static int in_contacts = 0x7f0d007c;
        public static int link = 0x7f0d007d;
        public static int link_dropped = 0x7f0d007e;
        public static int lvl_family = 0x7f0d007f;
        public static int lvl_me = 0x7f0d0080;
        public static int lvl_public = 0x7f0d0081;
        public static int m_copy_number = 0x7f0d0082;
        public static int m_delete = 0x7f0d0083;
        public static int m_edit = 0x7f0d0084;
        public static int m_mark = 0x7f0d0085;
        public static int m_unmark = 0x7f0d0086;
        public static int map = 0x7f0d0087;
        public static int message = 0x7f0d0088;
        public static int message_hint = 0x7f0d0089;
        public static int message_title = 0x7f0d008a;
        public static int names_only = 0x7f0d008b;
        public static int names_with = 0x7f0d008c;
        public static int no_app = 0x7f0d008d;
        public static int no_camera = 0x7f0d008e;
        public static int no_gallery = 0x7f0d008f;
        public static int no_phrases = 0x7f0d0090;
        public static int note = 0x7f0d0091;
        public static int nothing_text = 0x7f0d0092;
        public static int nothing_title = 0x7f0d0093;
        public static int number_copied = 0x7f0d0094;
        public static int off = 0x7f0d0095;
        public static int on = 0x7f0d0096;
        public static int open_messages = 0x7f0d0097;
        public static int paste = 0x7f0d0098;
        public static int phrases_common = 0x7f0d0099;
        public static int phrases_count = 0x7f0d009a;
        public static int phrases_hint = 0x7f0d009b;
        public static int phrases_own = 0x7f0d009c;
        public static int pick_one = 0x7f0d009d;
        public static int route = 0x7f0d009e;
        public static int save = 0x7f0d009f;
        public static int scan_camera = 0x7f0d00a0;
        public static int scan_card = 0x7f0d00a1;
        public static int scan_done = 0x7f0d00a2;
        public static int scan_failed = 0x7f0d00a3;
        public static int scan_gallery = 0x7f0d00a4;
        public static int scan_nothing = 0x7f0d00a5;
        public static int scan_reading = 0x7f0d00a6;
        public static int screen_auto = 0x7f0d00a7;
        public static int screen_note = 0x7f0d00a8;
        public static int screen_phone = 0x7f0d00a9;
        public static int screen_tablet = 0x7f0d00aa;
        public static int screen_title = 0x7f0d00ab;
        public static int search_hint = 0x7f0d00ac;
        public static int set_auto = 0x7f0d00ae;
        public static int set_auto_note = 0x7f0d00af;
        public static int set_book = 0x7f0d00b0;
        public static int set_book_note = 0x7f0d00b1;
        public static int set_names = 0x7f0d00b2;
        public static int set_names_note = 0x7f0d00b3;
        public static int set_phrases = 0x7f0d00b4;
        public static int set_phrases_note = 0x7f0d00b5;
        public static int set_sync = 0x7f0d00b6;
        public static int set_sync_note = 0x7f0d00b7;
        public static int set_update_note = 0x7f0d00b8;
        public static int set_update_title = 0x7f0d00b9;
        public static int settings = 0x7f0d00ba;
        public static int sort_az = 0x7f0d00bb;
        public static int sort_newest = 0x7f0d00bc;
        public static int sort_recent = 0x7f0d00bd;
        public static int sort_title = 0x7f0d00be;
        public static int sort_used = 0x7f0d00bf;
        public static int sync_blocked = 0x7f0d00c1;
        public static int sync_code_hint = 0x7f0d00c2;
        public static int sync_connected = 0x7f0d00c3;
        public static int sync_fetched = 0x7f0d00c4;
        public static int sync_last = 0x7f0d00c5;
        public static int sync_merged = 0x7f0d00c6;
        public static int sync_nothing = 0x7f0d00c7;
        public static int sync_now = 0x7f0d00c8;
        public static int sync_off = 0x7f0d00c9;
        public static int sync_paused = 0x7f0d00ca;
        public static int sync_problem = 0x7f0d00cb;
        public static int sync_readonly = 0x7f0d00cc;
        public static int sync_removed = 0x7f0d00cd;
        public static int sync_role_unknown = 0x7f0d00ce;
        public static int sync_sent = 0x7f0d00cf;
        public static int syncing = 0x7f0d00d0;
        public static int terms = 0x7f0d00d1;
        public static int text_copied = 0x7f0d00d2;
        public static int to_contacts = 0x7f0d00d3;
        public static int use_code = 0x7f0d00d4;
    }

    public static final class xml {

        private xml() {
        }

        public static int file_paths = 0x7f100000;
    }
}

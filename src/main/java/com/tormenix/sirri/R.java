package com.tormenix.sirri;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int appAccent = 2130903091;
        public static int appAccent2 = 2130903092;
        public static int appAccentSoft = 2130903093;
        public static int appAccentSoft2 = 2130903094;
        public static int appBg = 2130903096;
        public static int appBorder = 2130903097;
        public static int appCard = 2130903098;
        public static int appCard2 = 2130903099;
        public static int appMuted = 2130903100;
        public static int appNavBg = 2130903101;
        public static int appNavIcon = 2130903102;
        public static int appOnAccent = 2130903103;
        public static int appText = 2130903104;
        public static int appWarnBg = 2130903105;
        public static int appWarnBorder = 2130903106;
        public static int appWarnText = 2130903107;

        private attr() {
        }
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int accent2 = 2131034138;
        public static int bg = 2131034147;
        public static int border = 2131034148;
        public static int card = 2131034163;
        public static int card2 = 2131034164;
        public static int muted = 2131034879;
        public static int note_yellow = 2131034880;
        public static int text = 2131034903;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_card = 2131165305;
        public static int bg_chip = 2131165306;
        public static int bg_chip_on = 2131165307;
        public static int bg_circle = 2131165308;
        public static int bg_circle_accent_soft = 2131165309;
        public static int bg_cta = 2131165310;
        public static int bg_fab = 2131165311;
        public static int bg_field = 2131165312;
        public static int bg_icon_soft = 2131165313;
        public static int bg_icon_soft_yellow = 2131165314;
        public static int bg_nav = 2131165315;
        public static int bg_warn = 2131165316;
        public static int ic_back = 2131165352;
        public static int ic_card = 2131165359;
        public static int ic_delete = 2131165362;
        public static int ic_doc = 2131165363;
        public static int ic_edit = 2131165364;
        public static int ic_eye = 2131165365;
        public static int ic_folder = 2131165366;
        public static int ic_home = 2131165367;
        public static int ic_image = 2131165368;
        public static int ic_key = 2131165369;
        public static int ic_lock = 2131165371;
        public static int ic_more_vert = 2131165375;
        public static int ic_palette = 2131165381;
        public static int ic_person = 2131165384;
        public static int ic_pin = 2131165385;
        public static int ic_plus = 2131165386;
        public static int ic_restore = 2131165387;
        public static int ic_search = 2131165388;
        public static int ic_settings = 2131165390;
        public static int ic_shield = 2131165391;

        private drawable() {
        }
    }

    public static final class id {
        public static int accountInput = 2131230768;
        public static int accountRow = 2131230769;
        public static int accountRowStatus = 2131230770;
        public static int addBtn = 2131230791;
        public static int addFileBtn = 2131230792;
        public static int addPhotoBtn = 2131230793;
        public static int appLockSwitch = 2131230802;
        public static int backBtn = 2131230810;
        public static int backupError = 2131230811;
        public static int backupNowBtn = 2131230812;
        public static int bigAddBtn = 2131230817;
        public static int bigSaveBtn = 2131230818;
        public static int bodyInput = 2131230820;
        public static int cardNotesInput = 2131230830;
        public static int changePwRow = 2131230838;
        public static int chipCard = 2131230841;
        public static int chipGeneral = 2131230842;
        public static int chipOther = 2131230843;
        public static int chipPassword = 2131230844;
        public static int chipsRow = 2131230845;
        public static int colorDot = 2131230853;
        public static int colorsRow = 2131230854;
        public static int createBtn = 2131230865;
        public static int cvvInput = 2131230869;
        public static int dialogCancel = 2131230882;
        public static int dialogError = 2131230883;
        public static int dialogInput = 2131230884;
        public static int dialogInput2 = 2131230885;
        public static int dialogMsg = 2131230886;
        public static int dialogOk = 2131230887;
        public static int dialogTitle = 2131230888;
        public static int editBigBtn = 2131230907;
        public static int editBtn = 2131230908;
        public static int emailInput = 2131230912;
        public static int emptyText = 2131230914;
        public static int enableBtn = 2131230915;
        public static int errorText = 2131230920;
        public static int expiryInput = 2131230924;
        public static int fabAdd = 2131230925;
        public static int fieldsContainer = 2131230927;
        public static int fileName = 2131230928;
        public static int fileSize = 2131230929;
        public static int filesCard = 2131230930;
        public static int filesCount = 2131230931;
        public static int filesList = 2131230932;
        public static int groupCard = 2131230953;
        public static int groupGeneral = 2131230954;
        public static int groupPassword = 2131230955;
        public static int headerTitle = 2131230958;
        public static int holderInput = 2131230962;
        public static int imgIcon = 2131230973;
        public static int lastBackup = 2131230984;
        public static int linkedEmail = 2131230993;
        public static int linkedPanel = 2131230994;
        public static int lockIcon = 2131230997;
        public static int lockRow = 2131230998;
        public static int lockSwitch = 2131230999;
        public static int menuBtn = 2131231025;
        public static int navHome = 2131231060;
        public static int navLock = 2131231061;
        public static int navMore = 2131231062;
        public static int navTrash = 2131231063;
        public static int noFirebasePanel = 2131231072;
        public static int noteIcon = 2131231076;
        public static int noteSubtitle = 2131231077;
        public static int noteTitle = 2131231078;
        public static int notesList = 2131231079;
        public static int numberInput = 2131231083;
        public static int passwordFieldInput = 2131231108;
        public static int passwordInput = 2131231109;
        public static int photoImg = 2131231115;
        public static int photosCard = 2131231116;
        public static int photosCount = 2131231117;
        public static int photosGrid = 2131231118;
        public static int pinIcon = 2131231120;
        public static int pinSwitch = 2131231121;
        public static int pw1 = 2131231128;
        public static int pw2 = 2131231129;
        public static int pwEye = 2131231130;
        public static int pwNotesInput = 2131231131;
        public static int pwRowLabel = 2131231132;
        public static int restoreBtn = 2131231137;
        public static int restoreEmail = 2131231138;
        public static int restorePanel = 2131231139;
        public static int saveBtn = 2131231147;
        public static int searchInput = 2131231158;
        public static int secCard = 2131231169;
        public static int secCardCount = 2131231170;
        public static int secGeneral = 2131231171;
        public static int secGeneralCount = 2131231172;
        public static int secLockName = 2131231173;
        public static int secLockStatus = 2131231174;
        public static int secLocksList = 2131231175;
        public static int secOther = 2131231176;
        public static int secOtherCount = 2131231177;
        public static int secPassword = 2131231178;
        public static int secPasswordCount = 2131231179;
        public static int settingsBtn = 2131231183;
        public static int setupBtn = 2131231184;
        public static int setupEmail = 2131231185;
        public static int setupPanel = 2131231186;
        public static int signInBtn = 2131231191;
        public static int signInError = 2131231192;
        public static int signInPanel = 2131231193;
        public static int signOutBtn = 2131231194;
        public static int skipBtn = 2131231196;
        public static int themeName = 2131231254;
        public static int themeRow = 2131231255;
        public static int titleInput = 2131231259;
        public static int trashBtn = 2131231272;
        public static int trashList = 2131231273;
        public static int unlockBtn = 2131231278;
        public static int working = 2131231292;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_account = 2131427356;
        public static int activity_edit_note = 2131427357;
        public static int activity_files = 2131427358;
        public static int activity_lock = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_more = 2131427361;
        public static int activity_photos = 2131427362;
        public static int activity_setup_lock = 2131427363;
        public static int activity_trash = 2131427364;
        public static int activity_view_note = 2131427365;
        public static int dialog_password = 2131427384;
        public static int item_file = 2131427387;
        public static int item_note = 2131427388;
        public static int item_photo = 2131427389;
        public static int item_sec_lock = 2131427390;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int account_backup_done = 2131755035;
        public static int account_backup_failed = 2131755036;
        public static int account_backup_failed_short = 2131755037;
        public static int account_backup_now = 2131755038;
        public static int account_create = 2131755039;
        public static int account_email_hint = 2131755040;
        public static int account_err = 2131755041;
        public static int account_err_in_use = 2131755042;
        public static int account_err_invalid = 2131755043;
        public static int account_err_network = 2131755044;
        public static int account_err_weak = 2131755045;
        public static int account_fill_fields = 2131755046;
        public static int account_forget_warn = 2131755047;
        public static int account_intro = 2131755048;
        public static int account_last_backup = 2131755049;
        public static int account_master_msg = 2131755050;
        public static int account_master_needed = 2131755051;
        public static int account_master_new_msg = 2131755052;
        public static int account_never = 2131755053;
        public static int account_no_backup = 2131755054;
        public static int account_password_hint = 2131755055;
        public static int account_photos_note = 2131755056;
        public static int account_restore_btn = 2131755057;
        public static int account_restore_done = 2131755058;
        public static int account_restore_msg = 2131755059;
        public static int account_restore_panel = 2131755060;
        public static int account_restore_title = 2131755061;
        public static int account_row_off = 2131755062;
        public static int account_setup_btn = 2131755063;
        public static int account_setup_done = 2131755064;
        public static int account_setup_msg = 2131755065;
        public static int account_signin = 2131755066;
        public static int account_signout = 2131755067;
        public static int account_signout_confirm = 2131755068;
        public static int account_title = 2131755069;
        public static int account_unavailable = 2131755070;
        public static int account_wrong_pw = 2131755071;
        public static int add_files = 2131755072;
        public static int add_image = 2131755073;
        public static int add_note = 2131755074;
        public static int add_photos = 2131755075;
        public static int app_name = 2131755079;
        public static int attached_images = 2131755081;
        public static int back = 2131755082;
        public static int cancel = 2131755096;
        public static int create_now = 2131755120;
        public static int delete = 2131755121;
        public static int delete_file_confirm = 2131755122;
        public static int delete_forever = 2131755123;
        public static int delete_forever_confirm = 2131755124;
        public static int delete_photo_confirm = 2131755125;
        public static int edit = 2131755126;
        public static int edit_title_edit = 2131755127;
        public static int edit_title_new = 2131755128;
        public static int empty_notes = 2131755129;
        public static int f_account = 2131755133;
        public static int f_body = 2131755134;
        public static int f_body_hint = 2131755135;
        public static int f_color = 2131755136;
        public static int f_cvv = 2131755137;
        public static int f_expiry = 2131755138;
        public static int f_holder = 2131755139;
        public static int f_images = 2131755140;
        public static int f_lock = 2131755141;
        public static int f_notes = 2131755142;
        public static int f_notes_hint = 2131755143;
        public static int f_number = 2131755144;
        public static int f_password = 2131755145;
        public static int f_pin = 2131755146;
        public static int f_section = 2131755147;
        public static int f_title = 2131755148;
        public static int f_title_hint = 2131755149;
        public static int file_deleted = 2131755155;
        public static int file_export = 2131755156;
        public static int file_export_done = 2131755157;
        public static int file_export_failed = 2131755158;
        public static int file_share = 2131755159;
        public static int files_added = 2131755160;
        public static int files_added_partial = 2131755161;
        public static int files_empty = 2131755162;
        public static int files_hint = 2131755163;
        public static int files_import_failed = 2131755164;
        public static int files_locked_msg = 2131755165;
        public static int files_locked_title = 2131755166;
        public static int files_need_password_msg = 2131755167;
        public static int files_picked_nothing = 2131755168;
        public static int files_set_msg = 2131755169;
        public static int files_title = 2131755170;
        public static int files_too_large = 2131755171;
        public static int from_camera = 2131755172;
        public static int from_gallery = 2131755173;
        public static int gcm_defaultSenderId = 2131755174;
        public static int google_api_key = 2131755175;
        public static int google_app_id = 2131755176;
        public static int google_crash_reporting_api_key = 2131755177;
        public static int google_storage_bucket = 2131755178;
        public static int hide = 2131755179;
        public static int image_add_failed = 2131755182;
        public static int images_hint = 2131755183;
        public static int lock_hint = 2131755185;
        public static int lock_now_done = 2131755186;
        public static int lock_subtitle = 2131755187;
        public static int locked = 2131755188;
        public static int more_about = 2131755227;
        public static int more_app_lock = 2131755228;
        public static int more_change_pw = 2131755229;
        public static int more_developer = 2131755230;
        public static int more_encryption = 2131755231;
        public static int more_new_pw = 2131755232;
        public static int more_old_pw = 2131755233;
        public static int more_set_pw = 2131755234;
        public static int more_title = 2131755235;
        public static int more_version = 2131755236;
        public static int more_warning_title = 2131755237;
        public static int moved_to_trash = 2131755238;
        public static int nav_home = 2131755301;
        public static int nav_lock = 2131755302;
        public static int nav_more = 2131755303;
        public static int nav_trash = 2131755304;
        public static int need_password_first = 2131755305;
        public static int open = 2131755306;
        public static int options = 2131755307;
        public static int password_confirm_hint = 2131755308;
        public static int password_hint = 2131755309;
        public static int photo_deleted = 2131755315;
        public static int photos_added = 2131755316;
        public static int photos_added_partial = 2131755317;
        public static int photos_empty = 2131755318;
        public static int photos_hint = 2131755319;
        public static int photos_import_failed = 2131755320;
        public static int photos_locked_msg = 2131755321;
        public static int photos_locked_title = 2131755322;
        public static int photos_need_password_msg = 2131755323;
        public static int photos_set_msg = 2131755324;
        public static int photos_title = 2131755325;
        public static int picker_open_failed = 2131755326;
        public static int pinned = 2131755327;
        public static int project_id = 2131755328;
        public static int pw_change_failed = 2131755329;
        public static int pw_changed = 2131755330;
        public static int pw_set = 2131755331;
        public static int restore = 2131755332;
        public static int restored = 2131755333;
        public static int save = 2131755334;
        public static int save_note = 2131755335;
        public static int saved = 2131755336;
        public static int search_hint = 2131755337;
        public static int sec_action_change = 2131755342;
        public static int sec_action_remove = 2131755343;
        public static int sec_action_set = 2131755344;
        public static int sec_card = 2131755345;
        public static int sec_change_done = 2131755346;
        public static int sec_general = 2131755347;
        public static int sec_locked_title = 2131755348;
        public static int sec_locks_title = 2131755349;
        public static int sec_need_master_msg = 2131755350;
        public static int sec_op_failed = 2131755351;
        public static int sec_other = 2131755352;
        public static int sec_password = 2131755353;
        public static int sec_remove_confirm = 2131755354;
        public static int sec_remove_done = 2131755355;
        public static int sec_set_done = 2131755356;
        public static int sec_set_msg = 2131755357;
        public static int sec_status_locked = 2131755358;
        public static int sec_status_open = 2131755359;
        public static int sec_unlock_msg = 2131755360;
        public static int sections = 2131755361;
        public static int set_password_first_msg = 2131755362;
        public static int set_password_first_title = 2131755363;
        public static int settings = 2131755364;
        public static int setup_enable = 2131755365;
        public static int setup_mismatch = 2131755366;
        public static int setup_short = 2131755367;
        public static int setup_skip = 2131755368;
        public static int setup_subtitle = 2131755369;
        public static int setup_title = 2131755370;
        public static int setup_warning = 2131755371;
        public static int show = 2131755372;
        public static int tagline = 2131755376;
        public static int theme_appearance = 2131755377;
        public static int theme_blue = 2131755378;
        public static int theme_burgundy = 2131755379;
        public static int theme_green = 2131755380;
        public static int theme_light = 2131755381;
        public static int theme_purple = 2131755382;
        public static int title_required = 2131755383;
        public static int trash_empty = 2131755384;
        public static int trash_note = 2131755385;
        public static int trash_title = 2131755386;
        public static int unlock = 2131755387;
        public static int unlock_note_msg = 2131755388;
        public static int unlock_note_title = 2131755389;
        public static int untitled = 2131755390;
        public static int wrong_password = 2131755391;
        public static int yes_delete = 2131755392;
        public static int your_notes = 2131755393;

        private string() {
        }
    }

    public static final class style {
        public static int FormField = 2131820834;
        public static int FormLabel = 2131820835;
        public static int HeaderBtn = 2131820836;
        public static int NavIcon = 2131820857;
        public static int NavItem = 2131820858;
        public static int NavLabel = 2131820859;
        public static int OptionRow = 2131820860;
        public static int SectionCard = 2131820892;
        public static int SectionCount = 2131820893;
        public static int SectionIcon = 2131820894;
        public static int SectionLabel = 2131820895;
        public static int Theme_Sirri = 2131821182;
        public static int Theme_Sirri_Blue = 2131821183;
        public static int Theme_Sirri_Green = 2131821184;
        public static int Theme_Sirri_Light = 2131821185;
        public static int Theme_Sirri_Purple = 2131821186;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951616;

        private xml() {
        }
    }
}

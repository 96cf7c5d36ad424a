/*
 * Holds fixed int identifiers, grouped into nested classes named for a kind of resource, plus two
 * int arrays with index constants into them. Nothing is computed: callers read the constants
 * directly. Within each nested class every value shares the same upper 16 bits, and no two classes
 * share them, so a value's group can be told from its prefix. For example, 0x7f0c is used only in
 * StringRes, 0x7f0a only in IdRes and 0x7f01 only in AttrRes. The AttrRes values and the Styleable
 * arrays must stay in step, because each index constant picks out the array element equal to the
 * attribute of the same suffix.
 */
package com.obvovik.jsapi;

/**
 * Every member is a static nested class of public static final fields, so the outer class carries
 * no state of its own. Because the int fields are compile-time constants, Java inlines their
 * values into the classes that use them. Changing a value here takes effect only in classes
 * recompiled against the new value.
 */
public final class ResourceIds {

    /**
     * Every value here starts with 0x7f0c. The entries are in ascending name order, which is also
     * ascending value order, but the values are not contiguous: 0x7f0c0001 is followed by
     * 0x7f0c0004. A new value must therefore be looked up, not guessed as "next free".
     */
    public static final class StringRes {
        public static final int abouttt = 0x7f0c0000;
        public static final int action_settings = 0x7f0c0001;
        public static final int app_name = 0x7f0c0004;
        public static final int back = 0x7f0c0006;
        public static final int description = 0x7f0c002b;
        public static final int hello_world = 0x7f0c003c;
        public static final int ok = 0x7f0c0051;
        public static final int operationtips = 0x7f0c0053;
        public static final int prompt = 0x7f0c005a;
        /**
         * The six pull-to-refresh labels are two sets of three (pull, refreshing, release). The
         * three "from_bottom" ones take 0x7f0c005d to 0x7f0c005f, and the plain ones follow at
         * 0x7f0c0060 to 0x7f0c0062.
         */
        public static final int pull_to_refresh_from_bottom_pull_label = 0x7f0c005d;
        public static final int pull_to_refresh_from_bottom_refreshing_label = 0x7f0c005e;
        public static final int pull_to_refresh_from_bottom_release_label = 0x7f0c005f;
        public static final int pull_to_refresh_pull_label = 0x7f0c0060;
        public static final int pull_to_refresh_refreshing_label = 0x7f0c0061;
        public static final int pull_to_refresh_release_label = 0x7f0c0062;
        public static final int shop = 0x7f0c007c;
        public static final int takephoto = 0x7f0c0084;
    }

    /**
     * All style values share the prefix 0x7f07. Names are kept with their mixed casing, and
     * ordering is by Java's case-sensitive string order, so capitalised names come before
     * gestruebackNavButtonLeft and messageNavImageView.
     */
    public static final class StyleRes {
        public static final int AppBaseTheme = 0x7f070000;
        public static final int AppTheme = 0x7f070005;
        public static final int NavButtonLeft = 0x7f07001d;
        public static final int NavButtonRight = 0x7f07001e;
        public static final int ShopNavImageView = 0x7f070022;
        public static final int gestruebackNavButtonLeft = 0x7f070030;
        public static final int messageNavImageView = 0x7f070031;
    }

    /**
     * The four raw entries take consecutive values 0x7f060000 to 0x7f060003, in the same order as
     * their names.
     */
    public static final class RawRes {
        public static final int base = 0x7f060000;
        public static final int beep = 0x7f060001;
        public static final int license = 0x7f060002;
        public static final int success = 0x7f060003;
    }

    /**
     * This group uses the prefix 0x7f03 and runs without gaps from 0x7f030000 to 0x7f03001a, one
     * step per entry in name order.
     */
    public static final class DrawableRes {
        public static final int actionbar_more_icon = 0x7f030000;
        public static final int add = 0x7f030001;
        public static final int appicon = 0x7f030002;
        public static final int appicon16x16 = 0x7f030003;
        /**
         * DrawableRes.back (0x7f030004) and StringRes.back (0x7f0c0006) are separate fields with
         * different values. Code must qualify the name with the nested class, and passing one
         * where the other is expected would refer to a value from the wrong group.
         */
        public static final int back = 0x7f030004;
        public static final int camera_icon = 0x7f030005;
        public static final int camera_mode = 0x7f030006;
        public static final int chatback = 0x7f030007;
        public static final int close = 0x7f030008;
        public static final int close_dialog = 0x7f030009;
        public static final int default_ptr_flip = 0x7f03000a;
        public static final int default_ptr_rotate = 0x7f03000b;
        public static final int exchange = 0x7f03000c;
        public static final int filter = 0x7f03000d;
        public static final int home = 0x7f03000e;
        public static final int ic_launcher = 0x7f03000f;
        public static final int ic_svstatus_error = 0x7f030010;
        public static final int ic_svstatus_info = 0x7f030011;
        public static final int ic_svstatus_loading = 0x7f030012;
        public static final int ic_svstatus_success = 0x7f030013;
        public static final int indicator_arrow = 0x7f030014;
        public static final int minesetting = 0x7f030015;
        public static final int navmore_sel = 0x7f030016;
        public static final int nopic = 0x7f030017;
        public static final int qrcode_sample = 0x7f030018;
        public static final int shang = 0x7f030019;
        public static final int sjblogo = 0x7f03001a;
    }
    /**
     * This second drawable group uses its own prefix, 0x7f02, distinct from DrawableRes's 0x7f03,
     * so entries from the two cannot collide. Its values have wide gaps between them: for example,
     * 0x7f02004b jumps to 0x7f020084.
     */
    public static final class DrawableAlt {
        public static final int bg_overlay_gradient =0x7f02001a;
        public static final int bg_svprogresshuddefault =0x7f02001c;
        public static final int btn_login_bg     =0x7f02002c;
        public static final int btn_register     =0x7f020036;
        public static final int button_nostyle   =0x7f02004b;

        public static final int common_nav_button_close_selector =0x7f020084;
        public static final int common_nav_button_left_selector =0x7f020085;
        public static final int common_nav_button_right_selector =0x7f020086;
        public static final int gestrue_nav_button_left_selector =0x7f0203f4;
        public static final int indicator_bg_bottom=0x7f02040b;
        public static final int indicator_bg_top =0x7f02040c;
        public static final int list_layout_selector_noborder=0x7f020422;
        public static final int login_register_button_selector=0x7f020426;
        public static final int login_register_button_selector_right=0x7f020427;
        public static final int login_yuanjiao_2=0x7f020428;
        public static final int login_yuanjiao_3=0x7f020429;
        public static final int paypassword_border_bg=0x7f02044a;
        public static final int progressbar_bg   =0x7f020457;

    }

    /**
     * Layout values share the prefix 0x7f04, ascend with the names, and skip many values in
     * between, such as 0x7f040006 jumping to 0x7f040013.
     */
    public static final class LayoutRes {
        public static final int activity_camera = 0x7f040006;
        public static final int activity_print = 0x7f040013;
        public static final int activity_set_gesturelock = 0x7f04001f;
        public static final int activity_webbrowser = 0x7f040028;
        public static final int custom_paypasswordview = 0x7f040031;
        public static final int dialog_bluetooth_devices = 0x7f040034;
        public static final int dialog_complement = 0x7f040035;
        public static final int dialog_input = 0x7f040039;
        public static final int dialog_paypassword = 0x7f04003a;
        public static final int include_childtop = 0x7f040046;
        public static final int include_shoptop = 0x7f04004a;
        public static final int include_top = 0x7f04004b;
        public static final int item_text_list = 0x7f040067;
        public static final int layout_svprogresshud = 0x7f040069;
        public static final int pull_to_refresh_header_horizontal = 0x7f040077;
        public static final int pull_to_refresh_header_vertical = 0x7f040078;
        public static final int view_svprogressdefault = 0x7f04008c;
    }

    /**
     * The only entry in this group uses prefix 0x7f0b.
     */
    public static final class IntegerRes {
        public static final int svanimation_default_duration = 0x7f0b0000;
    }

    /**
     * View-id values all use prefix 0x7f0a, but here name order and value order differ. Entries
     * are sorted by name, not by number, so the smallest values (0x7f0a0004 for gridview up to
     * 0x7f0a0015 for STROKE) are scattered through the list.
     */
    public static final class IdRes {
        /**
         * FILL and STROKE sit next to each other at 0x7f0a0014 and 0x7f0a0015, inside the low
         * range 0x7f0a000b to 0x7f0a0015. That range is shared with both, disabled, manualOnly,
         * the four pull-direction names, flip and rotate.
         */
        public static final int FILL = 0x7f0a0014;
        public static final int STROKE = 0x7f0a0015;
        public static final int backTitle = 0x7f0a0193;
        public static final int both = 0x7f0a000b;
        public static final int btBluetoothScan = 0x7f0a0155;
        public static final int btnBack = 0x7f0a0192;
        public static final int btnCameraCancel = 0x7f0a0059;
        public static final int btnCameraMode = 0x7f0a0058;
        public static final int btnComplementClose = 0x7f0a0156;
        public static final int btnComplementDone = 0x7f0a015b;
        public static final int btnDismiss = 0x7f0a019b;
        public static final int btnHome = 0x7f0a01a5;
        public static final int btnPaypassClose = 0x7f0a0166;
        public static final int btnPrint = 0x7f0a00bd;
        public static final int btnRight = 0x7f0a0194;
        public static final int btnSetting = 0x7f0a019e;
        public static final int btnShopBack = 0x7f0a01a3;
        public static final int btnTakePhoto = 0x7f0a0057;
        public static final int btn_ok = 0x7f0a015e;
        public static final int camerabar = 0x7f0a0056;
        public static final int circleProgressBar = 0x7f0a0260;
        public static final int dialg_input_edit = 0x7f0a0165;
        public static final int disabled = 0x7f0a000c;
        public static final int etComplementInput = 0x7f0a015a;
        public static final int flip = 0x7f0a0012;
        public static final int fl_inner = 0x7f0a020e;
        public static final int gestrue_container = 0x7f0a0077;
        public static final int gestureLockView = 0x7f0a007b;
        public static final int gridview = 0x7f0a0004;
        public static final int gv_textview = 0x7f0a00fa;
        public static final int input = 0x7f0a014d;
        public static final int ivBigLoading = 0x7f0a025e;
        public static final int ivPrintPreview = 0x7f0a00bc;
        public static final int ivSmallLoading = 0x7f0a025f;
        public static final int layoutComplex = 0x7f0a0168;
        public static final int layoutInput = 0x7f0a016b;
        public static final int layoutNewCard = 0x7f0a016f;
        public static final int layoutSelectCard = 0x7f0a016d;
        public static final int line1 = 0x7f0a004e;
        public static final int listPaypass = 0x7f0a016a;
        public static final int listSelectCard = 0x7f0a016e;
        public static final int ll_cancel = 0x7f0a0162;
        public static final int ll_gestruebackbtn = 0x7f0a0078;
        public static final int lvNewDevices = 0x7f0a0154;
        public static final int lvPairedDevices = 0x7f0a00bb;
        public static final int manualOnly = 0x7f0a000d;
        public static final int paypass = 0x7f0a016c;
        public static final int pb_net = 0x7f0a01a6;
        public static final int progressbar = 0x7f0a012b;
        /**
         * The four pull-direction ids are consecutive, 0x7f0a000e to 0x7f0a0011, and come straight
         * after manualOnly at 0x7f0a000d.
         */
        public static final int pullDownFromTop = 0x7f0a000e;
        public static final int pullFromEnd = 0x7f0a000f;
        public static final int pullFromStart = 0x7f0a0010;
        public static final int pullUpFromBottom = 0x7f0a0011;
        public static final int pull_to_refresh_image = 0x7f0a020f;
        public static final int pull_to_refresh_progress = 0x7f0a0210;
        public static final int pull_to_refresh_sub_text = 0x7f0a0212;
        public static final int pull_to_refresh_text = 0x7f0a0211;
        public static final int relative_full = 0x7f0a0126;
        public static final int resetpwd = 0x7f0a00fc;
        public static final int rightIcon = 0x7f0a0195;
        public static final int rightTitle = 0x7f0a0196;
        public static final int rotate = 0x7f0a0013;
        public static final int scrollview = 0x7f0a0008;
        public static final int shopTopTitle = 0x7f0a01a4;
        public static final int shoptopbar = 0x7f0a0128;
        public static final int skipsettings = 0x7f0a00fb;
        public static final int surfaceView1 = 0x7f0a0055;
        public static final int sv_outmost_container = 0x7f0a01fd;
        public static final int topIcon = 0x7f0a0079;
        public static final int topTitle = 0x7f0a019d;
        public static final int topbar = 0x7f0a0127;
        public static final int topbar_add = 0x7f0a017f;
        public static final int tvComplementGiven = 0x7f0a0159;
        public static final int tvComplementMessage = 0x7f0a0158;
        public static final int tvComplementTitle = 0x7f0a0157;
        public static final int tvMsg = 0x7f0a0261;
        public static final int tvNewDevices = 0x7f0a0153;
        public static final int tvPairedDevices = 0x7f0a00ba;
        public static final int tvPaypassMessage = 0x7f0a0169;
        public static final int tvPaypassTitle = 0x7f0a0167;
        public static final int tv_abouttitle = 0x7f0a019c;
        public static final int tv_dialoginput_Title = 0x7f0a0163;
        public static final int tv_input_message = 0x7f0a0164;
        public static final int txtTitle = 0x7f0a00fd;
        public static final int webtopbar = 0x7f0a0129;
        public static final int webview = 0x7f0a000a;
        public static final int webview_container = 0x7f0a012a;

    }

    /**
     * Dimension values share prefix 0x7f08 and ascend with the names. There is one gap, at
     * 0x7f080018, between the header/footer paddings and indicator_corner_radius.
     */
    public static final class DimenRes {
        public static final int header_footer_left_right_padding = 0x7f080016;
        public static final int header_footer_top_bottom_padding = 0x7f080017;
        public static final int indicator_corner_radius = 0x7f080019;
        public static final int indicator_internal_padding = 0x7f08001a;
        public static final int indicator_right_padding = 0x7f08001b;
        public static final int margintop_svprogresshuddefault_msg = 0x7f08001c;
        public static final int padding_svprogresshuddefault = 0x7f08001d;
        public static final int radius_svprogresshuddefault = 0x7f08001e;
        public static final int size_image_bigloading = 0x7f08001f;
        public static final int size_image_smallloading = 0x7f080020;
        public static final int size_minwidth_svprogresshuddefault = 0x7f080021;
        public static final int textSize_svprogresshuddefault_msg = 0x7f080022;
    }

    /**
     * Color values use prefix 0x7f09. They are contiguous from 0x7f090000 to 0x7f09000c, resume at
     * 0x7f09001a for common_bg, and jump again from 0x7f090039 to 0x7f090047 before
     * viewfinder_mask.
     */
    public static final class ColorRes {
        public static final int bgColor_nonettip = 0x7f090000;
        public static final int bgColor_overlay = 0x7f090001;
        public static final int bgColor_overlay_black = 0x7f090002;
        public static final int bgColor_svprogressdefaultview = 0x7f090003;
        public static final int bgcolor_empty = 0x7f090004;
        public static final int black = 0x7f090005;
        public static final int blue = 0x7f090006;
        public static final int bottom_text_color_normal = 0x7f090007;
        public static final int btn_blue_normal = 0x7f090008;
        public static final int btn_blue_pressed = 0x7f090009;
        public static final int btn_gray_normal = 0x7f09000a;
        public static final int btn_logout_normal = 0x7f09000b;
        public static final int btn_logout_pressed = 0x7f09000c;
        public static final int common_bg = 0x7f09001a;
        public static final int common_title_bg = 0x7f09001b;
        public static final int common_top_bar_blue = 0x7f09001c;
        public static final int custom_dialog_line_color = 0x7f09001d;
        public static final int custom_username = 0x7f09001e;
        public static final int darkgray = 0x7f09001f;
        public static final int divider_list = 0x7f090020;
        public static final int gestrue_back_color_press = 0x7f090021;
        public static final int gray = 0x7f090022;
        public static final int gray_font = 0x7f090023;
        public static final int lightgray = 0x7f090024;
        public static final int lighttext = 0x7f090025;
        public static final int logoutbg = 0x7f090026;
        public static final int main_systemBar_color = 0x7f090027;
        public static final int main_systemBar_color_press = 0x7f090028;
        public static final int menu_bar = 0x7f090029;
        public static final int mine_setting_color_press = 0x7f09002a;
        public static final int orange = 0x7f09002b;
        public static final int possible_result_points = 0x7f09002c;
        public static final int profile_back_color_press = 0x7f09002d;
        public static final int red = 0x7f09002e;
        public static final int redpacket = 0x7f09002f;
        public static final int redpacket_istop = 0x7f090030;
        public static final int redpacket_systemBar_color = 0x7f090031;
        public static final int result_view = 0x7f090032;
        public static final int roundColor_svprogresshuddefault = 0x7f090033;
        public static final int roundProgressColor_svprogresshuddefault = 0x7f090034;
        public static final int systemBar_color = 0x7f090035;
        public static final int tab_bar_color = 0x7f090036;
        public static final int textColor_svprogresshuddefault_msg = 0x7f090037;
        public static final int top_bar_normal_bg = 0x7f090038;
        public static final int transparent = 0x7f090039;
        public static final int viewfinder_mask = 0x7f090047;
        public static final int white = 0x7f090048;
    }

    /**
     * The 24 attribute values fill the whole range 0x7f010001 to 0x7f010018 with no gaps. Each one
     * appears in exactly one of the two Styleable arrays: 0x7f010001 to 0x7f010013 in
     * PullToRefresh and 0x7f010014 to 0x7f010018 in SVCircleProgressBar. Changing a value here
     * means changing the matching array element too.
     */
    public static final class AttrRes {
        /**
         * max and style sort by name but hold the highest values of the group (0x7f010017 and
         * 0x7f010018), which places them at positions 3 and 4 of SVCircleProgressBar.
         */
        public static final int max = 0x7f010017;
        public static final int ptrAdapterViewBackground = 0x7f010011;
        public static final int ptrAnimationStyle = 0x7f01000d;
        public static final int ptrDrawable = 0x7f010007;
        public static final int ptrDrawableBottom = 0x7f010013;
        public static final int ptrDrawableEnd = 0x7f010009;
        public static final int ptrDrawableStart = 0x7f010008;
        public static final int ptrDrawableTop = 0x7f010012;
        public static final int ptrHeaderBackground = 0x7f010002;
        public static final int ptrHeaderSubTextColor = 0x7f010004;
        public static final int ptrHeaderTextAppearance = 0x7f01000b;
        public static final int ptrHeaderTextColor = 0x7f010003;
        public static final int ptrListViewExtrasEnabled = 0x7f01000f;
        public static final int ptrMode = 0x7f010005;
        public static final int ptrOverScroll = 0x7f01000a;
        public static final int ptrRefreshableViewBackground = 0x7f010001;
        public static final int ptrRotateDrawableWhilePulling = 0x7f010010;
        public static final int ptrScrollingWhileRefreshingEnabled = 0x7f01000e;
        public static final int ptrShowIndicator = 0x7f010006;
        public static final int ptrSubHeaderTextAppearance = 0x7f01000c;
        public static final int roundColor = 0x7f010014;
        public static final int roundProgressColor = 0x7f010015;
        public static final int roundWidth = 0x7f010016;
        public static final int style = 0x7f010018;
    }

    /**
     * Animation values use prefix 0x7f05 and run consecutively from 0x7f050006 to 0x7f05000f in
     * name order.
     */
    public static final class AnimRes {
        public static final int slide_in_from_bottom = 0x7f050006;
        public static final int slide_in_from_top = 0x7f050007;
        public static final int slide_out_to_bottom = 0x7f050008;
        public static final int slide_out_to_top = 0x7f050009;
        public static final int svfade_in_center = 0x7f05000a;
        public static final int svfade_out_center = 0x7f05000b;
        public static final int svslide_in_bottom = 0x7f05000c;
        public static final int svslide_in_top = 0x7f05000d;
        public static final int svslide_out_bottom = 0x7f05000e;
        public static final int svslide_out_top = 0x7f05000f;
    }

    /**
     * Each int[] here lists attribute values in ascending order, and each companion int constant
     * is a zero-based position into that array. The rule is that Array[Array_name] equals
     * AttrRes.name, so reordering or inserting elements without renumbering the constants breaks
     * every lookup by name.
     */
    public static final class Styleable {
        /**
         * Element i of this array is 0x7f010001 + i, for i from 0 to 18. An index constant n
         * therefore names the attribute 0x7f010001 + n.
         */
        public static final int[] PullToRefresh = {0x7f010001, 0x7f010002,
                0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
                0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c,
                0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011,
                0x7f010012, 0x7f010013};
        /**
         * Index 16 selects 0x7f010001 + 16 = 0x7f010011, which is
         * AttrRes.ptrAdapterViewBackground. Each of the 19 PullToRefresh index constants follows
         * the same rule, and the 19 indices cover 0 through 18 exactly once.
         */
        public static final int PullToRefresh_ptrAdapterViewBackground = 16;
        public static final int PullToRefresh_ptrAnimationStyle = 12;
        public static final int PullToRefresh_ptrDrawable = 6;
        public static final int PullToRefresh_ptrDrawableBottom = 18;
        public static final int PullToRefresh_ptrDrawableEnd = 8;
        public static final int PullToRefresh_ptrDrawableStart = 7;
        public static final int PullToRefresh_ptrDrawableTop = 17;
        public static final int PullToRefresh_ptrHeaderBackground = 1;
        public static final int PullToRefresh_ptrHeaderSubTextColor = 3;
        public static final int PullToRefresh_ptrHeaderTextAppearance = 10;
        public static final int PullToRefresh_ptrHeaderTextColor = 2;
        public static final int PullToRefresh_ptrMode = 4;
        public static final int PullToRefresh_ptrOverScroll = 9;
        /**
         * Index 0 is the first element, 0x7f010001, matching AttrRes.ptrRefreshableViewBackground,
         * the lowest attribute value in the group.
         */
        public static final int PullToRefresh_ptrRefreshableViewBackground = 0;
        public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;

        public static final int PullToRefresh_ptrShowIndicator = 5;
        public static final int PullToRefresh_ptrSubHeaderTextAppearance = 11;
        public static final int PullToRefresh_ptrListViewExtrasEnabled = 14;
        /**
         * This array holds the five attributes after those used by PullToRefresh, 0x7f010014 to
         * 0x7f010018, so its own indices start again at 0.
         */
        public static final int[] SVCircleProgressBar = {0x7f010014,
                0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018};
        /**
         * Index 3 selects the fourth element, 0x7f010017, which equals AttrRes.max. roundColor,
         * roundProgressColor, roundWidth and style similarly map 0, 1, 2 and 4 to 0x7f010014,
         * 0x7f010015, 0x7f010016 and 0x7f010018.
         */
        public static final int SVCircleProgressBar_max = 3;
        public static final int SVCircleProgressBar_roundColor = 0;
        public static final int SVCircleProgressBar_roundProgressColor = 1;
        public static final int SVCircleProgressBar_roundWidth = 2;
        public static final int SVCircleProgressBar_style = 4;

    }
}

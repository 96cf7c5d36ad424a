/*
 * Holds fixed int constants that name Android resources, grouped into nested classes by resource
 * kind and read as R2.kind.name, for example R2.id.tvMsg. Each int field is set from a literal, so
 * it is a Java compile-time constant: it can be used in switch case labels and annotations, and
 * javac copies its value into calling code, so callers must be recompiled when a value here
 * changes. The styleable group ties the others together: each int[] there lists ids that also
 * appear in attr, and its index constants give positions within that array. Nothing is computed or
 * checked at run time.
 */
package com.obvovik.thirdpart;

/**
 * Every member is a static nested class holding static fields, so no instance is needed to read
 * any value.
 */
public final class R2 {

    /**
     * An int[] here lists attribute ids, and each int constant named after it is a position in
     * that array. For example, PullToRefresh_ptrRefreshableViewBackground is 0, PullToRefresh[0]
     * is 0x7f010001, and attr.ptrRefreshableViewBackground is also 0x7f010001.
     */
    public static final class styleable {

        /**
         * Adapter View Background
         */
        public static final int PullToRefresh_ptrAdapterViewBackground = 16;

        /**
         * Position 12 of PullToRefresh holds 0x7f01000d, the same value as attr.ptrAnimationStyle.
         */
        public static final int PullToRefresh_ptrAnimationStyle = 12;

        public static final int PullToRefresh_ptrDrawable = 6;

        /**
         * 18 is the highest index in this group; it points at the last entry of the 19-element
         * PullToRefresh array, 0x7f010013, which is attr.ptrDrawableBottom.
         */
        public static final int PullToRefresh_ptrDrawableBottom = 18;

        /**
         * End Drawable
         */
        public static final int PullToRefresh_ptrDrawableEnd = 8;

        public static final int PullToRefresh_ptrDrawableStart = 7;

        public static final int PullToRefresh_ptrDrawableTop = 17;

        /**
         * Index 1 selects 0x7f010002 from PullToRefresh, the value of attr.ptrHeaderBackground.
         */
        public static final int PullToRefresh_ptrHeaderBackground = 1;

        /**
         * SubText Color
         */
        public static final int PullToRefresh_ptrHeaderSubTextColor = 3;

        /**
         * Text Appearance
         */
        public static final int PullToRefresh_ptrHeaderTextAppearance = 10;

        /**
         * Text Color
         */
        public static final int PullToRefresh_ptrHeaderTextColor = 2;

        public static final int PullToRefresh_ptrListViewExtrasEnabled = 14;

        public static final int PullToRefresh_ptrMode = 4;

        public static final int PullToRefresh_ptrOverScroll = 9;

        public static final int PullToRefresh_ptrRefreshableViewBackground = 0;

        public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;

        /**
         * Whether the user can scroll while the View is Refreshing
         */
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;

        public static final int PullToRefresh_ptrShowIndicator = 5;

        /**
         * Text Appearance
         */
        public static final int PullToRefresh_ptrSubHeaderTextAppearance = 11;

        /**
         * Entries rise by one, so position i holds 0x7f010001 plus i. The nineteen PullToRefresh_
         * index constants cover 0 through 18, each exactly once. Reordering or removing an entry
         * would make those indices point at a different attribute.
         */
        public static final int[] PullToRefresh = {0x7f010001, 0x7f010002,
            0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c,
            0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011,
            0x7f010012, 0x7f010013 };

        /**
         * the max progress of the RoundProgressBar
         */
        public static final int SVCircleProgressBar_max = 3;

        /**
         * the color of the outer round
         */
        public static final int SVCircleProgressBar_roundColor = 0;

        /**
         * the color of the progress round
         */
        public static final int SVCircleProgressBar_roundProgressColor = 1;

        /**
         * the width of the round
         */
        public static final int SVCircleProgressBar_roundWidth = 2;

        /**
         * the style of the round
         */
        public static final int SVCircleProgressBar_style = 4;

        /**
         * Five entries, indexed 0 to 4 by the SVCircleProgressBar_ constants. Index 3 (max) gives
         * 0x7f010017, which is attr.max. Index 4 (style) gives 0x7f010018, which is attr.style.
         * These ids continue directly after the last PullToRefresh entry.
         */
        public static final int[] SVCircleProgressBar = { 0x7f010014,
            0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018 };
    }

    /**
     * The pull_to_refresh labels come in two sets of pull, refreshing and release text: the plain
     * set and a from_bottom set.
     */
    public static final class string {

        /**
         * 应用程序名称
         * <p>
         * The name of this application.
         * </p>
         */
        public static final int app_name = 0x7f0c0004;

        /**
         * String shown in header view pull label
         */
        public static final int pull_to_refresh_from_bottom_pull_label = 0x7f0c005d;

        /**
         * String shown in header view loading view
         */
        public static final int pull_to_refresh_from_bottom_refreshing_label = 0x7f0c005e;

        /**
         * String shown in header view release label
         */
        public static final int pull_to_refresh_from_bottom_release_label = 0x7f0c005f;

        /**
         * String shown in header view pull label
         */
        public static final int pull_to_refresh_pull_label = 0x7f0c0060;

        /**
         * String shown in header view loading view
         */
        public static final int pull_to_refresh_refreshing_label = 0x7f0c0061;

        /**
         * String shown in header view release label
         */
        public static final int pull_to_refresh_release_label = 0x7f0c0062;
    }

    /**
     * Three raw resources. The constants are ids for reaching their contents, not the contents
     * themselves.
     */
    public static final class raw {

        public static final int base = 0x7f060000;

        public static final int beep = 0x7f060001;

        public static final int license = 0x7f060002;
    }

    /**
     * Image ids, including the four ic_svstatus states: error, info, loading and success.
     */
    public static final class mipmap {

        public static final int default_ptr_flip = 0x7f03000a;

        public static final int default_ptr_rotate = 0x7f03000b;

        public static final int ic_svstatus_error = 0x7f030010;

        public static final int ic_svstatus_info = 0x7f030011;

        public static final int ic_svstatus_loading = 0x7f030012;

        public static final int ic_svstatus_success = 0x7f030013;

        public static final int indicator_arrow = 0x7f030014;

        /**
         * 无图片时显示的占位图
         */
        public static final int nopic = 0x7f030017;
    }

    /**
     * Layout ids. The SV-prefixed ones belong with the ivBigLoading, ivSmallLoading,
     * circleProgressBar and tvMsg ids.
     */
    public static final class layout {

        public static final int layout_svprogresshud = 0x7f040069;

        /**
         * Header For Horizontal orientation
         */
        public static final int pull_to_refresh_header_horizontal = 0x7f040077;

        /**
         * Header For Vertical orientation
         */
        public static final int pull_to_refresh_header_vertical = 0x7f040078;

        /**
         * 默认 loading
         */
        public static final int view_svprogressdefault = 0x7f04008c;
    }

    /**
     * Holds the id of an integer resource, not a duration; the number itself comes from looking up
     * this id.
     */
    public static final class integer {

        public static final int svanimation_default_duration = 0x7f0b0000;
    }

    /**
     * All the values in this group differ from one another, so no two names here would resolve to
     * the same view.
     */
    public static final class id {

        public static final int FILL = 0x7f0a0014;

        public static final int STROKE = 0x7f0a0015;

        public static final int both = 0x7f0a000b;

        public static final int circleProgressBar = 0x7f0a025c;

        public static final int disabled = 0x7f0a000c;

        public static final int fl_inner = 0x7f0a020e;

        public static final int flip = 0x7f0a0012;

        public static final int gridview = 0x7f0a0004;

        public static final int ivBigLoading = 0x7f0a025a;

        public static final int ivSmallLoading = 0x7f0a025b;

        public static final int manualOnly = 0x7f0a000d;

        public static final int pullDownFromTop = 0x7f0a000e;

        public static final int pullFromEnd = 0x7f0a000f;

        public static final int pullFromStart = 0x7f0a0010;

        public static final int pullUpFromBottom = 0x7f0a0011;

        /**
         * Header View
         */
        public static final int pull_to_refresh_image = 0x7f0a020f;

        /**
         * Numeric order does not follow declaration order here: pull_to_refresh_text is 0x7f0a0211
         * and pull_to_refresh_sub_text is 0x7f0a0212. Match a value by name, not by its position
         * in the list.
         */
        public static final int pull_to_refresh_progress = 0x7f0a0210;

        public static final int pull_to_refresh_sub_text = 0x7f0a0212;

        public static final int pull_to_refresh_text = 0x7f0a0211;

        public static final int rotate = 0x7f0a0013;

        public static final int scrollview = 0x7f0a0008;

        public static final int sv_outmost_container = 0x7f0a01fd;

        public static final int tvMsg = 0x7f0a025d;

        public static final int webview = 0x7f0a000a;
    }

    /**
     * Drawable ids; the indicator_bg_top and indicator_bg_bottom pair differ only in their last
     * digit.
     */
    public static final class drawable {

        public static final int bg_overlay_gradient = 0x7f02001a;

        public static final int bg_svprogresshuddefault = 0x7f02001c;

        public static final int button_nostyle = 0x7f02004b;

        public static final int indicator_bg_bottom = 0x7f02040b;

        public static final int indicator_bg_top = 0x7f02040c;
    }

    /**
     * These are dimension resource ids, not pixel sizes; the sizes come from resolving each id.
     */
    public static final class dimen {

        /**
         * Default Header/Footer Padding
         */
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
     * These are ids of colour resources, not colour values, so they cannot be passed where a
     * colour int is expected without resolving them first.
     */
    public static final class color {

        public static final int bgColor_overlay = 0x7f090001;

        public static final int bgColor_overlay_black = 0x7f090002;

        public static final int bgColor_svprogressdefaultview = 0x7f090003;

        public static final int main_systemBar_color = 0x7f090027;

        public static final int main_systemBar_color_press = 0x7f090028;

        public static final int roundColor_svprogresshuddefault = 0x7f090033;

        public static final int roundProgressColor_svprogresshuddefault = 0x7f090034;

        public static final int textColor_svprogresshuddefault_msg = 0x7f090037;
    }

    /**
     * Every id in this group also appears in one styleable array. For example, max is 0x7f010017,
     * entry 3 of SVCircleProgressBar, which matches SVCircleProgressBar_max being 3. Changing a
     * value here without changing the matching array entry would break that pairing.
     */
    public static final class attr {

        /**
         * 进度条最大值
         * <p>
         * the max progress of the RoundProgressBar
         * </p>
         */
        public static final int max = 0x7f010017;

        /**
         * Adapter View Background
         */
        public static final int ptrAdapterViewBackground = 0x7f010011;

        /**
         * Same value as entry 12 of styleable.PullToRefresh.
         */
        public static final int ptrAnimationStyle = 0x7f01000d;

        public static final int ptrDrawable = 0x7f010007;

        public static final int ptrDrawableBottom = 0x7f010013;

        /**
         * End Drawable
         */
        public static final int ptrDrawableEnd = 0x7f010009;

        public static final int ptrDrawableStart = 0x7f010008;

        public static final int ptrDrawableTop = 0x7f010012;

        public static final int ptrHeaderBackground = 0x7f010002;

        /**
         * SubText Color
         */
        public static final int ptrHeaderSubTextColor = 0x7f010004;

        /**
         * Text Appearance
         */
        public static final int ptrHeaderTextAppearance = 0x7f01000b;

        /**
         * Text Color
         */
        public static final int ptrHeaderTextColor = 0x7f010003;

        public static final int ptrListViewExtrasEnabled = 0x7f01000f;

        public static final int ptrMode = 0x7f010005;

        public static final int ptrOverScroll = 0x7f01000a;

        public static final int ptrRefreshableViewBackground = 0x7f010001;

        public static final int ptrRotateDrawableWhilePulling = 0x7f010010;

        /**
         * Whether the user can scroll while the View is Refreshing
         */
        public static final int ptrScrollingWhileRefreshingEnabled = 0x7f01000e;

        public static final int ptrShowIndicator = 0x7f010006;

        /**
         * Text Appearance
         */
        public static final int ptrSubHeaderTextAppearance = 0x7f01000c;

        /**
         * 圆环颜色
         * <p>
         * the color of the outer round
         * </p>
         */
        public static final int roundColor = 0x7f010014;

        /**
         * 进度环的颜色
         * <p>
         * the color of the progress round
         * </p>
         */
        public static final int roundProgressColor = 0x7f010015;

        /**
         * 圆环的宽度
         * <p>
         * the width of the round
         * </p>
         */
        public static final int roundWidth = 0x7f010016;

        /**
         * 圆样式
         * <p>
         * the style of the round
         * </p>
         */
        public static final int style = 0x7f010018;
    }

    /**
     * Animation ids in matching in/out pairs: slide from or to the top or bottom, and the sv fade
     * and slide variants.
     */
    public static final class anim {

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
}

package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 2130837516;
        public static int fastScrollHorizontalThumbDrawable = 2130837517;
        public static int fastScrollHorizontalTrackDrawable = 2130837518;
        public static int fastScrollVerticalThumbDrawable = 2130837519;
        public static int fastScrollVerticalTrackDrawable = 2130837520;
        public static int layoutManager = 2130837540;
        public static int recyclerViewStyle = 2130837550;
        public static int reverseLayout = 2130837556;
        public static int spanCount = 2130837576;
        public static int stackFromEnd = 2130837577;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131034154;
        public static int fastscroll_margin = 2131034155;
        public static int fastscroll_minimum_range = 2131034156;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131034157;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131034158;
        public static int item_touch_helper_swipe_escape_velocity = 2131034159;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131230832;

        private id() {
        }
    }

    public static final class styleable {
        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130837516, 2130837517, 2130837518, 2130837519, 2130837520, 2130837540, 2130837556, 2130837576, 2130837577};
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;

        private styleable() {
        }
    }
}

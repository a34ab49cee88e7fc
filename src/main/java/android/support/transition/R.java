package android.support.transition;

public final class R {

    public static final class id {

        public static final int action_container = 2131296273;

        public static final int action_divider = 2131296275;

        public static final int action_image = 2131296277;

        public static final int action_text = 2131296285;

        public static final int actions = 2131296286;

        public static final int async = 2131296295;

        public static final int blocking = 2131296300;

        public static final int chronometer = 2131296360;

        public static final int forever = 2131296410;

        public static final int ghost_view = 2131296411;

        public static final int icon = 2131296417;

        public static final int icon_group = 2131296418;

        public static final int info = 2131296425;

        public static final int italic = 2131296438;

        public static final int line1 = 2131296450;

        public static final int line3 = 2131296451;

        public static final int normal = 2131296510;

        public static final int notification_background = 2131296511;

        public static final int notification_main_column = 2131296512;

        public static final int notification_main_column_container = 2131296513;

        public static final int parent_matrix = 2131296526;

        public static final int right_icon = 2131296540;

        public static final int right_side = 2131296542;

        public static final int save_image_matrix = 2131296544;

        public static final int save_non_transition_alpha = 2131296545;

        public static final int save_scale_type = 2131296546;

        public static final int tag_transition_group = 2131296601;

        public static final int text = 2131296609;

        public static final int text2 = 2131296611;

        public static final int time = 2131296619;

        public static final int title = 2131296620;

        public static final int transition_current_scene = 2131296631;

        public static final int transition_layout_save = 2131296632;

        public static final int transition_position = 2131296633;

        public static final int transition_scene_layoutid_cache = 2131296634;

        public static final int transition_transform = 2131296635;
    }
}

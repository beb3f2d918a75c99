/*
 * Holds the app's integer resource identifiers, grouped into a nested class for string resources
 * and one for a container resource. Other code reads these fields and passes them to resource
 * lookups in place of literal numbers. Most fields are compile-time constants. Three fields are
 * blank finals set in a static initializer, so they behave differently in a few places, as noted
 * at that block.
 */
package teldera.co.uk.deltacharlie;

public final class AppResources {

    /**
     * Groups the identifiers used for string lookups. Each field holds one int identifier, and the
     * class exists only to hold them. Neighbouring fields in a run usually differ by one, but the
     * sequence has gaps, so a maintainer must never work out an identifier by counting from a
     * neighbour.
     */
    public static final class StringResources {
        public static final int abc_action_bar_home_description = 2131820544;
        public static final int abc_action_bar_up_description = 2131820545;
        public static final int abc_action_menu_overflow_description = 2131820546;
        public static final int abc_action_mode_done = 2131820547;
        public static final int abc_activity_chooser_view_see_all = 2131820548;
        public static final int abc_activitychooserview_choose_application = 2131820549;
        public static final int abc_capital_off = 2131820550;
        public static final int abc_capital_on = 2131820551;
        public static final int abc_font_family_body_1_material = 2131820552;
        public static final int abc_font_family_body_2_material = 2131820553;
        public static final int abc_font_family_button_material = 2131820554;
        public static final int abc_font_family_caption_material = 2131820555;
        public static final int abc_font_family_display_1_material = 2131820556;
        public static final int abc_font_family_display_2_material = 2131820557;
        public static final int abc_font_family_display_3_material = 2131820558;
        public static final int abc_font_family_display_4_material = 2131820559;
        public static final int abc_font_family_headline_material = 2131820560;
        public static final int abc_font_family_menu_material = 2131820561;
        public static final int abc_font_family_subhead_material = 2131820562;
        public static final int abc_font_family_title_material = 2131820563;
        public static final int abc_menu_alt_shortcut_label = 2131820564;
        public static final int abc_menu_ctrl_shortcut_label = 2131820565;
        public static final int abc_menu_delete_shortcut_label = 2131820566;
        public static final int abc_menu_enter_shortcut_label = 2131820567;
        public static final int abc_menu_function_shortcut_label = 2131820568;
        public static final int abc_menu_meta_shortcut_label = 2131820569;
        public static final int abc_menu_shift_shortcut_label = 2131820570;
        public static final int abc_menu_space_shortcut_label = 2131820571;
        public static final int abc_menu_sym_shortcut_label = 2131820572;
        public static final int abc_prepend_shortcut_label = 2131820573;
        public static final int abc_search_hint = 2131820574;
        public static final int abc_searchview_description_clear = 2131820575;
        public static final int abc_searchview_description_query = 2131820576;
        public static final int abc_searchview_description_search = 2131820577;
        public static final int abc_searchview_description_submit = 2131820578;
        public static final int abc_searchview_description_voice = 2131820579;
        public static final int abc_shareactionprovider_share_with = 2131820580;
        public static final int abc_shareactionprovider_share_with_application = 2131820581;
        public static final int abc_toolbar_collapse_description = 2131820582;
        public static final int about_analytics_and_data_details = 2131820583;
        public static final int about_analytics_and_data_switch = 2131820584;
        public static final int app_name = 2131820653;
        public static final int common_google_play_services_enable_button = 2131820700;
        public static final int common_google_play_services_enable_text = 2131820701;
        public static final int common_google_play_services_enable_title = 2131820702;
        public static final int common_google_play_services_install_button = 2131820703;
        public static final int common_google_play_services_install_text = 2131820704;
        public static final int common_google_play_services_install_title = 2131820705;
        public static final int common_google_play_services_notification_channel_name = 2131820706;
        public static final int common_google_play_services_notification_ticker = 2131820707;
        public static final int common_google_play_services_unknown_issue = 2131820708;
        public static final int common_google_play_services_unsupported_text = 2131820709;
        public static final int common_google_play_services_update_button = 2131820710;
        public static final int common_google_play_services_update_text = 2131820711;
        public static final int common_google_play_services_update_title = 2131820712;
        public static final int common_google_play_services_updating_text = 2131820713;
        public static final int common_google_play_services_wear_update_text = 2131820714;
        public static final int common_open_on_phone = 2131820715;
        public static final int common_signin_button_text = 2131820716;
        public static final int common_signin_button_text_long = 2131820717;
        /**
         * This field and the next two are declared without an initializer. The static block below
         * assigns them, so their values exist only at runtime.
         */
        public static final int gtm_tag_id;
        public static final int onboarding_prefs_key;
        public static final int onboarding_prefs_path;
        public static final int s1 = 2131821185;
        public static final int s2 = 2131821186;
        public static final int s3 = 2131821187;
        public static final int s4 = 2131821188;
        public static final int s5 = 2131821189;
        public static final int s6 = 2131821190;
        public static final int s7 = 2131821191;
        public static final int search_menu_title = 2131821200;
        public static final int status_bar_notification_info_overflow = 2131821239;

        static {
            // Because these three finals are assigned here rather than at declaration, they are
            // not compile-time constants. They cannot serve as switch case labels or annotation
            // values, and they are read when the class initializes instead of being inlined into
            // callers. Each must be assigned exactly once in this block, or the class will not
            // compile.
            gtm_tag_id = 2131820901;

            onboarding_prefs_key = 2131821069;

            onboarding_prefs_path = 2131821070;

        }

    }


    /**
     * Holds a single identifier, kept apart from the string identifiers so that callers asking for
     * the container resource use a different nested class.
     */
    public static final class GtmContainerResources {
        public static final int gtm_default_container = 2131755028;
    }
}

/*
 * Holds named int constants, one per string name, with no methods or state beyond these finals.
 * Values ascend in the same order as the names sort. Four fields are blank finals filled in by the
 * static block at the end, so unlike the rest they are read from this class at run time rather
 * than being compile-time constants.
 */
package app.resources;

/**
 * All members are static and the class is final, so callers only read fields through the class
 * name.
 */
public final class StringIds {
    /**
     * Consecutive values 2131820552 to 2131820590 cover the 39 abc_ names. After them the
     * numbering jumps to 2131821249 for the mr_ names.
     */
    public static final int abc_action_bar_home_description = 2131820552;
    public static final int abc_action_bar_up_description = 2131820553;
    public static final int abc_action_menu_overflow_description = 2131820554;
    public static final int abc_action_mode_done = 2131820555;
    public static final int abc_activity_chooser_view_see_all = 2131820556;
    public static final int abc_activitychooserview_choose_application = 2131820557;
    public static final int abc_capital_off = 2131820558;
    public static final int abc_capital_on = 2131820559;
    public static final int abc_font_family_body_1_material = 2131820560;
    public static final int abc_font_family_body_2_material = 2131820561;
    public static final int abc_font_family_button_material = 2131820562;
    public static final int abc_font_family_caption_material = 2131820563;
    public static final int abc_font_family_display_1_material = 2131820564;
    public static final int abc_font_family_display_2_material = 2131820565;
    public static final int abc_font_family_display_3_material = 2131820566;
    public static final int abc_font_family_display_4_material = 2131820567;
    public static final int abc_font_family_headline_material = 2131820568;
    public static final int abc_font_family_menu_material = 2131820569;
    public static final int abc_font_family_subhead_material = 2131820570;
    public static final int abc_font_family_title_material = 2131820571;
    public static final int abc_menu_alt_shortcut_label = 2131820572;
    public static final int abc_menu_ctrl_shortcut_label = 2131820573;
    public static final int abc_menu_delete_shortcut_label = 2131820574;
    public static final int abc_menu_enter_shortcut_label = 2131820575;
    public static final int abc_menu_function_shortcut_label = 2131820576;
    public static final int abc_menu_meta_shortcut_label = 2131820577;
    public static final int abc_menu_shift_shortcut_label = 2131820578;
    public static final int abc_menu_space_shortcut_label = 2131820579;
    public static final int abc_menu_sym_shortcut_label = 2131820580;
    public static final int abc_prepend_shortcut_label = 2131820581;
    public static final int abc_search_hint = 2131820582;
    public static final int abc_searchview_description_clear = 2131820583;
    public static final int abc_searchview_description_query = 2131820584;
    public static final int abc_searchview_description_search = 2131820585;
    public static final int abc_searchview_description_submit = 2131820586;
    public static final int abc_searchview_description_voice = 2131820587;
    public static final int abc_shareactionprovider_share_with = 2131820588;
    public static final int abc_shareactionprovider_share_with_application = 2131820589;
    public static final int abc_toolbar_collapse_description = 2131820590;
    /**
     * The mr_ run goes from 2131821249 to 2131821272 without a hole once the four values assigned
     * in the static block are counted.
     */
    public static final int mr_button_content_description = 2131821249;
    public static final int mr_cast_button_connected = 2131821250;
    public static final int mr_cast_button_connecting = 2131821251;
    public static final int mr_cast_button_disconnected = 2131821252;
    public static final int mr_cast_dialog_title_view_placeholder = 2131821253;
    public static final int mr_chooser_searching = 2131821254;
    public static final int mr_chooser_title = 2131821255;
    public static final int mr_controller_album_art = 2131821256;
    public static final int mr_controller_casting_screen = 2131821257;
    public static final int mr_controller_close_description = 2131821258;
    /**
     * Blank final set to 2131821259 in the static block. Because it is not a constant variable, it
     * cannot be a switch case label and is not copied into other classes at compile time.
     */
    public static final int mr_controller_collapse_group;
    public static final int mr_controller_disconnect = 2131821260;
    public static final int mr_controller_expand_group;
    public static final int mr_controller_no_info_available = 2131821262;
    public static final int mr_controller_no_media_selected = 2131821263;
    public static final int mr_controller_pause = 2131821264;
    public static final int mr_controller_play = 2131821265;
    public static final int mr_controller_stop = 2131821266;
    public static final int mr_controller_stop_casting = 2131821267;
    public static final int mr_controller_volume_slider = 2131821268;
    public static final int mr_dialog_device_header = 2131821269;
    public static final int mr_dialog_route_header = 2131821270;
    /**
     * This field and the next are blank finals set to 2131821271 and 2131821272, the last two
     * slots of the mr_ run.
     */
    public static final int mr_system_route_name;
    public static final int mr_user_route_category_name;
    /**
     * Two isolated values, 2131821489 and 2131821654, lie well above the mr_ run, with no fields
     * holding the values between them.
     */
    public static final int search_menu_title = 2131821489;
    public static final int status_bar_notification_info_overflow = 2131821654;

    static {
        // Assigns each of the four blank finals exactly once when the class initializes; removing
        // any of these lines leaves that field unassigned and the class fails to compile.
        mr_controller_collapse_group = 2131821259;
        mr_controller_expand_group = 2131821261;
        mr_system_route_name = 2131821271;
        mr_user_route_category_name = 2131821272;
    }
}

/*
 * Maps drawable names to fixed int values: each public static final int constant pairs a name with
 * a literal number, and the name is repeated in its Javadoc. There is no logic, state or call
 * order. Callers only read the constants. The values grow in the same order the names are listed,
 * which is alphabetical. Because every field is a compile-time constant, the Java compiler copies
 * the literal into each class that reads it. Changing a number here therefore does not reach
 * already-compiled callers until they are rebuilt too.
 */
package com.valtalio.goalist;

/**
 * Holds only constant int fields. Being final, it cannot be subclassed, so its constants cannot be
 * shadowed through an inheriting type. The values are plain ints, not an enum. The compiler will
 * accept any int where one of them is expected, so callers must pass these named constants rather
 * than raw numbers. New entries should keep the existing pattern: one Javadoc line with the name,
 * then the constant with its own literal value. Changing a value can break code in separate builds
 * that still has the old number inlined.
 */
public final class DrawableResources {
  /**
   * Private and empty, so other classes cannot construct an instance; the constants are reached
   * through the class name only. It is the sole constructor, which also means no subclass could
   * call it.
   */
  private DrawableResources() {}

  /** abc_ab_share_pack_mtrl_alpha */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131230727;

  /** abc_action_bar_item_background_material */
  public static final int abc_action_bar_item_background_material = 2131230728;

  /** abc_btn_borderless_material */
  public static final int abc_btn_borderless_material = 2131230729;

  /** abc_btn_check_material */
  public static final int abc_btn_check_material = 2131230730;

  /** abc_btn_check_to_on_mtrl_000 */
  public static final int abc_btn_check_to_on_mtrl_000 = 2131230731;

  /** abc_btn_check_to_on_mtrl_015 */
  public static final int abc_btn_check_to_on_mtrl_015 = 2131230732;

  /** abc_btn_colored_material */
  public static final int abc_btn_colored_material = 2131230733;

  /** abc_btn_default_mtrl_shape */
  public static final int abc_btn_default_mtrl_shape = 2131230734;

  /** abc_btn_radio_material */
  public static final int abc_btn_radio_material = 2131230735;

  /** abc_btn_radio_to_on_mtrl_000 */
  public static final int abc_btn_radio_to_on_mtrl_000 = 2131230736;

  /** abc_btn_radio_to_on_mtrl_015 */
  public static final int abc_btn_radio_to_on_mtrl_015 = 2131230737;

  /** abc_btn_switch_to_on_mtrl_00001 */
  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230738;

  /** abc_btn_switch_to_on_mtrl_00012 */
  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230739;

  /** abc_cab_background_internal_bg */
  public static final int abc_cab_background_internal_bg = 2131230740;

  /** abc_cab_background_top_material */
  public static final int abc_cab_background_top_material = 2131230741;

  /** abc_cab_background_top_mtrl_alpha */
  public static final int abc_cab_background_top_mtrl_alpha = 2131230742;

  /** abc_control_background_material */
  public static final int abc_control_background_material = 2131230743;

  /** abc_dialog_material_background */
  public static final int abc_dialog_material_background = 2131230744;

  /** abc_edit_text_material */
  public static final int abc_edit_text_material = 2131230745;

  /** abc_ic_ab_back_material */
  public static final int abc_ic_ab_back_material = 2131230746;

  /** abc_ic_arrow_drop_right_black_24dp */
  public static final int abc_ic_arrow_drop_right_black_24dp = 2131230747;

  /** abc_ic_clear_material */
  public static final int abc_ic_clear_material = 2131230748;

  /** abc_ic_commit_search_api_mtrl_alpha */
  public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230749;

  /** abc_ic_go_search_api_material */
  public static final int abc_ic_go_search_api_material = 2131230750;

  /** abc_ic_menu_copy_mtrl_am_alpha */
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230751;

  /** abc_ic_menu_cut_mtrl_alpha */
  public static final int abc_ic_menu_cut_mtrl_alpha = 2131230752;

  /** abc_ic_menu_overflow_material */
  public static final int abc_ic_menu_overflow_material = 2131230753;

  /** abc_ic_menu_paste_mtrl_am_alpha */
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230754;

  /** abc_ic_menu_selectall_mtrl_alpha */
  public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230755;

  /** abc_ic_menu_share_mtrl_alpha */
  public static final int abc_ic_menu_share_mtrl_alpha = 2131230756;

  /** abc_ic_search_api_material */
  public static final int abc_ic_search_api_material = 2131230757;

  /** abc_ic_star_black_16dp */
  public static final int abc_ic_star_black_16dp = 2131230758;

  /** abc_ic_star_black_36dp */
  public static final int abc_ic_star_black_36dp = 2131230759;

  /** abc_ic_star_black_48dp */
  public static final int abc_ic_star_black_48dp = 2131230760;

  /** abc_ic_star_half_black_16dp */
  public static final int abc_ic_star_half_black_16dp = 2131230761;

  /** abc_ic_star_half_black_36dp */
  public static final int abc_ic_star_half_black_36dp = 2131230762;

  /** abc_ic_star_half_black_48dp */
  public static final int abc_ic_star_half_black_48dp = 2131230763;

  /** abc_ic_voice_search_api_material */
  public static final int abc_ic_voice_search_api_material = 2131230764;

  /** abc_item_background_holo_dark */
  public static final int abc_item_background_holo_dark = 2131230765;

  /** abc_item_background_holo_light */
  public static final int abc_item_background_holo_light = 2131230766;

  /** abc_list_divider_material */
  public static final int abc_list_divider_material = 2131230767;

  /** abc_list_divider_mtrl_alpha */
  public static final int abc_list_divider_mtrl_alpha = 2131230768;

  /** abc_list_focused_holo */
  public static final int abc_list_focused_holo = 2131230769;

  /** abc_list_longpressed_holo */
  public static final int abc_list_longpressed_holo = 2131230770;

  /** abc_list_pressed_holo_dark */
  public static final int abc_list_pressed_holo_dark = 2131230771;

  /** abc_list_pressed_holo_light */
  public static final int abc_list_pressed_holo_light = 2131230772;

  /** abc_list_selector_background_transition_holo_dark */
  public static final int abc_list_selector_background_transition_holo_dark = 2131230773;

  /** abc_list_selector_background_transition_holo_light */
  public static final int abc_list_selector_background_transition_holo_light = 2131230774;

  /** abc_list_selector_disabled_holo_dark */
  public static final int abc_list_selector_disabled_holo_dark = 2131230775;

  /** abc_list_selector_disabled_holo_light */
  public static final int abc_list_selector_disabled_holo_light = 2131230776;

  /** abc_list_selector_holo_dark */
  public static final int abc_list_selector_holo_dark = 2131230777;

  /** abc_list_selector_holo_light */
  public static final int abc_list_selector_holo_light = 2131230778;

  /** abc_menu_hardkey_panel_mtrl_mult */
  public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230779;

  /** abc_popup_background_mtrl_mult */
  public static final int abc_popup_background_mtrl_mult = 2131230780;

  /** abc_ratingbar_indicator_material */
  public static final int abc_ratingbar_indicator_material = 2131230781;

  /** abc_ratingbar_material */
  public static final int abc_ratingbar_material = 2131230782;

  /** abc_ratingbar_small_material */
  public static final int abc_ratingbar_small_material = 2131230783;

  /** abc_scrubber_control_off_mtrl_alpha */
  public static final int abc_scrubber_control_off_mtrl_alpha = 2131230784;

  /** abc_scrubber_control_to_pressed_mtrl_000 */
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230785;

  /** abc_scrubber_control_to_pressed_mtrl_005 */
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230786;

  /** abc_scrubber_primary_mtrl_alpha */
  public static final int abc_scrubber_primary_mtrl_alpha = 2131230787;

  /** abc_scrubber_track_mtrl_alpha */
  public static final int abc_scrubber_track_mtrl_alpha = 2131230788;

  /** abc_seekbar_thumb_material */
  public static final int abc_seekbar_thumb_material = 2131230789;

  /** abc_seekbar_tick_mark_material */
  public static final int abc_seekbar_tick_mark_material = 2131230790;

  /** abc_seekbar_track_material */
  public static final int abc_seekbar_track_material = 2131230791;

  /** abc_spinner_mtrl_am_alpha */
  public static final int abc_spinner_mtrl_am_alpha = 2131230792;

  /** abc_spinner_textfield_background_material */
  public static final int abc_spinner_textfield_background_material = 2131230793;

  /** abc_switch_thumb_material */
  public static final int abc_switch_thumb_material = 2131230794;

  /** abc_switch_track_mtrl_alpha */
  public static final int abc_switch_track_mtrl_alpha = 2131230795;

  /** abc_tab_indicator_material */
  public static final int abc_tab_indicator_material = 2131230796;

  /** abc_tab_indicator_mtrl_alpha */
  public static final int abc_tab_indicator_mtrl_alpha = 2131230797;

  /** abc_text_cursor_material */
  public static final int abc_text_cursor_material = 2131230798;

  /** abc_text_select_handle_left_mtrl_dark */
  public static final int abc_text_select_handle_left_mtrl_dark = 2131230799;

  /** abc_text_select_handle_left_mtrl_light */
  public static final int abc_text_select_handle_left_mtrl_light = 2131230800;

  /** abc_text_select_handle_middle_mtrl_dark */
  public static final int abc_text_select_handle_middle_mtrl_dark = 2131230801;

  /** abc_text_select_handle_middle_mtrl_light */
  public static final int abc_text_select_handle_middle_mtrl_light = 2131230802;

  /** abc_text_select_handle_right_mtrl_dark */
  public static final int abc_text_select_handle_right_mtrl_dark = 2131230803;

  /** abc_text_select_handle_right_mtrl_light */
  public static final int abc_text_select_handle_right_mtrl_light = 2131230804;

  /** abc_textfield_activated_mtrl_alpha */
  public static final int abc_textfield_activated_mtrl_alpha = 2131230805;

  /** abc_textfield_default_mtrl_alpha */
  public static final int abc_textfield_default_mtrl_alpha = 2131230806;

  /** abc_textfield_search_activated_mtrl_alpha */
  public static final int abc_textfield_search_activated_mtrl_alpha = 2131230807;

  /** abc_textfield_search_default_mtrl_alpha */
  public static final int abc_textfield_search_default_mtrl_alpha = 2131230808;

  /** abc_textfield_search_material */
  public static final int abc_textfield_search_material = 2131230809;

  /** abc_vector_test */
  public static final int abc_vector_test = 2131230810;

  /** avd_hide_password */
  public static final int avd_hide_password = 2131230811;

  /** avd_show_password */
  public static final int avd_show_password = 2131230812;

  /** btn_bg_green */
  public static final int btn_bg_green = 2131230813;

  /** btn_bg_green_gold */
  public static final int btn_bg_green_gold = 2131230814;

  /** btn_bg_red */
  public static final int btn_bg_red = 2131230815;

  /** btn_bg_redgold */
  public static final int btn_bg_redgold = 2131230816;

  /** btn_feedback_blue */
  public static final int btn_feedback_blue = 2131230817;

  /** btn_feedback_gold */
  public static final int btn_feedback_gold = 2131230818;

  /** btn_feedback_green */
  public static final int btn_feedback_green = 2131230819;

  /** btn_feedback_pink */
  public static final int btn_feedback_pink = 2131230820;

  /** btn_feedback_red */
  public static final int btn_feedback_red = 2131230821;

  /** btn_feedback_theme_chai */
  public static final int btn_feedback_theme_chai = 2131230822;

  /** btn_feedback_theme_dark_grey */
  public static final int btn_feedback_theme_dark_grey = 2131230823;

  /** btn_feedback_theme_green */
  public static final int btn_feedback_theme_green = 2131230824;

  /** btn_feedback_theme_grey */
  public static final int btn_feedback_theme_grey = 2131230825;

  /** btn_feedback_theme_mili */
  public static final int btn_feedback_theme_mili = 2131230826;

  /** btn_feedback_theme_ocean */
  public static final int btn_feedback_theme_ocean = 2131230827;

  /** btn_feedback_theme_pink */
  public static final int btn_feedback_theme_pink = 2131230828;

  /** btn_feedback_theme_purple */
  public static final int btn_feedback_theme_purple = 2131230829;

  /** btn_off */
  public static final int btn_off = 2131230830;

  /** btn_on */
  public static final int btn_on = 2131230831;

  /** cast_album_art_placeholder */
  public static final int cast_album_art_placeholder = 2131230832;

  /** cast_album_art_placeholder_large */
  public static final int cast_album_art_placeholder_large = 2131230833;

  /** cast_expanded_controller_actionbar_bg_gradient_light */
  public static final int cast_expanded_controller_actionbar_bg_gradient_light = 2131230834;

  /** cast_expanded_controller_bg_gradient_light */
  public static final int cast_expanded_controller_bg_gradient_light = 2131230835;

  /** cast_ic_expanded_controller_closed_caption */
  public static final int cast_ic_expanded_controller_closed_caption = 2131230836;

  /** cast_ic_expanded_controller_forward30 */
  public static final int cast_ic_expanded_controller_forward30 = 2131230837;

  /** cast_ic_expanded_controller_mute */
  public static final int cast_ic_expanded_controller_mute = 2131230838;

  /** cast_ic_expanded_controller_pause */
  public static final int cast_ic_expanded_controller_pause = 2131230839;

  /** cast_ic_expanded_controller_play */
  public static final int cast_ic_expanded_controller_play = 2131230840;

  /** cast_ic_expanded_controller_rewind30 */
  public static final int cast_ic_expanded_controller_rewind30 = 2131230841;

  /** cast_ic_expanded_controller_skip_next */
  public static final int cast_ic_expanded_controller_skip_next = 2131230842;

  /** cast_ic_expanded_controller_skip_previous */
  public static final int cast_ic_expanded_controller_skip_previous = 2131230843;

  /** cast_ic_expanded_controller_stop */
  public static final int cast_ic_expanded_controller_stop = 2131230844;

  /** cast_ic_mini_controller_closed_caption */
  public static final int cast_ic_mini_controller_closed_caption = 2131230845;

  /** cast_ic_mini_controller_forward30 */
  public static final int cast_ic_mini_controller_forward30 = 2131230846;

  /** cast_ic_mini_controller_mute */
  public static final int cast_ic_mini_controller_mute = 2131230847;

  /** cast_ic_mini_controller_pause */
  public static final int cast_ic_mini_controller_pause = 2131230848;

  /** cast_ic_mini_controller_pause_large */
  public static final int cast_ic_mini_controller_pause_large = 2131230849;

  /** cast_ic_mini_controller_play */
  public static final int cast_ic_mini_controller_play = 2131230850;

  /** cast_ic_mini_controller_play_large */
  public static final int cast_ic_mini_controller_play_large = 2131230851;

  /** cast_ic_mini_controller_rewind30 */
  public static final int cast_ic_mini_controller_rewind30 = 2131230852;

  /** cast_ic_mini_controller_skip_next */
  public static final int cast_ic_mini_controller_skip_next = 2131230853;

  /** cast_ic_mini_controller_skip_prev */
  public static final int cast_ic_mini_controller_skip_prev = 2131230854;

  /** cast_ic_mini_controller_stop */
  public static final int cast_ic_mini_controller_stop = 2131230855;

  /** cast_ic_mini_controller_stop_large */
  public static final int cast_ic_mini_controller_stop_large = 2131230856;

  /** cast_ic_notification_0 */
  public static final int cast_ic_notification_0 = 2131230857;

  /** cast_ic_notification_1 */
  public static final int cast_ic_notification_1 = 2131230858;

  /** cast_ic_notification_2 */
  public static final int cast_ic_notification_2 = 2131230859;

  /** cast_ic_notification_connecting */
  public static final int cast_ic_notification_connecting = 2131230860;

  /** cast_ic_notification_disconnect */
  public static final int cast_ic_notification_disconnect = 2131230861;

  /** cast_ic_notification_forward */
  public static final int cast_ic_notification_forward = 2131230862;

  /** cast_ic_notification_forward10 */
  public static final int cast_ic_notification_forward10 = 2131230863;

  /** cast_ic_notification_forward30 */
  public static final int cast_ic_notification_forward30 = 2131230864;

  /** cast_ic_notification_on */
  public static final int cast_ic_notification_on = 2131230865;

  /** cast_ic_notification_pause */
  public static final int cast_ic_notification_pause = 2131230866;

  /** cast_ic_notification_play */
  public static final int cast_ic_notification_play = 2131230867;

  /** cast_ic_notification_rewind */
  public static final int cast_ic_notification_rewind = 2131230868;

  /** cast_ic_notification_rewind10 */
  public static final int cast_ic_notification_rewind10 = 2131230869;

  /** cast_ic_notification_rewind30 */
  public static final int cast_ic_notification_rewind30 = 2131230870;

  /** cast_ic_notification_skip_next */
  public static final int cast_ic_notification_skip_next = 2131230871;

  /** cast_ic_notification_skip_prev */
  public static final int cast_ic_notification_skip_prev = 2131230872;

  /** cast_ic_notification_small_icon */
  public static final int cast_ic_notification_small_icon = 2131230873;

  /** cast_ic_notification_stop_live_stream */
  public static final int cast_ic_notification_stop_live_stream = 2131230874;

  /** cast_ic_stop_circle_filled_grey600 */
  public static final int cast_ic_stop_circle_filled_grey600 = 2131230875;

  /** cast_ic_stop_circle_filled_white */
  public static final int cast_ic_stop_circle_filled_white = 2131230876;

  /** cast_mini_controller_gradient_light */
  public static final int cast_mini_controller_gradient_light = 2131230877;

  /** cast_mini_controller_img_placeholder */
  public static final int cast_mini_controller_img_placeholder = 2131230878;

  /** cast_mini_controller_progress_drawable */
  public static final int cast_mini_controller_progress_drawable = 2131230879;

  /** cast_skip_ad_label_border */
  public static final int cast_skip_ad_label_border = 2131230880;

  /** cc_gr_dark_blue */
  public static final int cc_gr_dark_blue = 2131230881;

  /** cc_gr_dark_bluedark */
  public static final int cc_gr_dark_bluedark = 2131230882;

  /** cc_gr_dark_green */
  public static final int cc_gr_dark_green = 2131230883;

  /** cc_gr_dark_orange */
  public static final int cc_gr_dark_orange = 2131230884;

  /** cc_gr_dark_pink */
  public static final int cc_gr_dark_pink = 2131230885;

  /** cc_gr_dark_purple */
  public static final int cc_gr_dark_purple = 2131230886;

  /** cc_gr_dark_red */
  public static final int cc_gr_dark_red = 2131230887;

  /** cc_gr_dark_yellow */
  public static final int cc_gr_dark_yellow = 2131230888;

  /** cc_gr_light_blue */
  public static final int cc_gr_light_blue = 2131230889;

  /** cc_gr_light_bluedark */
  public static final int cc_gr_light_bluedark = 2131230890;

  /** cc_gr_light_green */
  public static final int cc_gr_light_green = 2131230891;

  /** cc_gr_light_grey */
  public static final int cc_gr_light_grey = 2131230892;

  /** cc_gr_light_orange */
  public static final int cc_gr_light_orange = 2131230893;

  /** cc_gr_light_pink */
  public static final int cc_gr_light_pink = 2131230894;

  /** cc_gr_light_purple */
  public static final int cc_gr_light_purple = 2131230895;

  /** cc_gr_light_red */
  public static final int cc_gr_light_red = 2131230896;

  /** cc_gr_light_yellow */
  public static final int cc_gr_light_yellow = 2131230897;

  /** checklist_checkbox */
  public static final int checklist_checkbox = 2131230898;

  /** common_full_open_on_phone */
  public static final int common_full_open_on_phone = 2131230899;

  /** common_google_signin_btn_icon_dark */
  public static final int common_google_signin_btn_icon_dark = 2131230900;

  /** common_google_signin_btn_icon_dark_disabled */
  public static final int common_google_signin_btn_icon_dark_disabled = 2131230901;

  /** common_google_signin_btn_icon_dark_focused */
  public static final int common_google_signin_btn_icon_dark_focused = 2131230902;

  /** common_google_signin_btn_icon_dark_normal */
  public static final int common_google_signin_btn_icon_dark_normal = 2131230903;

  /** common_google_signin_btn_icon_dark_pressed */
  public static final int common_google_signin_btn_icon_dark_pressed = 2131230904;

  /** common_google_signin_btn_icon_light */
  public static final int common_google_signin_btn_icon_light = 2131230905;

  /** common_google_signin_btn_icon_light_disabled */
  public static final int common_google_signin_btn_icon_light_disabled = 2131230906;

  /** common_google_signin_btn_icon_light_focused */
  public static final int common_google_signin_btn_icon_light_focused = 2131230907;

  /** common_google_signin_btn_icon_light_normal */
  public static final int common_google_signin_btn_icon_light_normal = 2131230908;

  /** common_google_signin_btn_icon_light_pressed */
  public static final int common_google_signin_btn_icon_light_pressed = 2131230909;

  /** common_google_signin_btn_text_dark */
  public static final int common_google_signin_btn_text_dark = 2131230910;

  /** common_google_signin_btn_text_dark_disabled */
  public static final int common_google_signin_btn_text_dark_disabled = 2131230911;

  /** common_google_signin_btn_text_dark_focused */
  public static final int common_google_signin_btn_text_dark_focused = 2131230912;

  /** common_google_signin_btn_text_dark_normal */
  public static final int common_google_signin_btn_text_dark_normal = 2131230913;

  /** common_google_signin_btn_text_dark_pressed */
  public static final int common_google_signin_btn_text_dark_pressed = 2131230914;

  /** common_google_signin_btn_text_light */
  public static final int common_google_signin_btn_text_light = 2131230915;

  /** common_google_signin_btn_text_light_disabled */
  public static final int common_google_signin_btn_text_light_disabled = 2131230916;

  /** common_google_signin_btn_text_light_focused */
  public static final int common_google_signin_btn_text_light_focused = 2131230917;

  /** common_google_signin_btn_text_light_normal */
  public static final int common_google_signin_btn_text_light_normal = 2131230918;

  /** common_google_signin_btn_text_light_pressed */
  public static final int common_google_signin_btn_text_light_pressed = 2131230919;

  /** common_ic_googleplayservices */
  public static final int common_ic_googleplayservices = 2131230920;

  /** copper_dark_texture */
  public static final int copper_dark_texture = 2131230921;

  /** custom_button */
  public static final int custom_button = 2131230922;

  /** custom_button_blue_dark */
  public static final int custom_button_blue_dark = 2131230923;

  /** custom_button_blue_darker */
  public static final int custom_button_blue_darker = 2131230924;

  /** custom_button_bluegrey */
  public static final int custom_button_bluegrey = 2131230925;

  /** custom_button_brown_round */
  public static final int custom_button_brown_round = 2131230926;

  /** custom_button_gold */
  public static final int custom_button_gold = 2131230927;

  /** custom_button_green_dark */
  public static final int custom_button_green_dark = 2131230928;

  /** custom_button_grey_light_round */
  public static final int custom_button_grey_light_round = 2131230929;

  /** custom_button_grey_round */
  public static final int custom_button_grey_round = 2131230930;

  /** custom_button_greysuperdark */
  public static final int custom_button_greysuperdark = 2131230931;

  /** custom_button_light_grey_round */
  public static final int custom_button_light_grey_round = 2131230932;

  /** custom_button_orange_round */
  public static final int custom_button_orange_round = 2131230933;

  /** custom_button_pink_dark */
  public static final int custom_button_pink_dark = 2131230934;

  /** custom_button_red_dark */
  public static final int custom_button_red_dark = 2131230935;

  /** custom_button_yellow_round */
  public static final int custom_button_yellow_round = 2131230936;

  /** dark_copper_texture_bg */
  public static final int dark_copper_texture_bg = 2131230937;

  /** design_bottom_navigation_item_background */
  public static final int design_bottom_navigation_item_background = 2131230938;

  /** design_fab_background */
  public static final int design_fab_background = 2131230939;

  /** design_ic_visibility */
  public static final int design_ic_visibility = 2131230940;

  /** design_ic_visibility_off */
  public static final int design_ic_visibility_off = 2131230941;

  /** design_password_eye */
  public static final int design_password_eye = 2131230942;

  /** design_snackbar_background */
  public static final int design_snackbar_background = 2131230943;

  /** donate_coffee_01 */
  public static final int donate_coffee_01 = 2131230944;

  /** donate_coffee_02 */
  public static final int donate_coffee_02 = 2131230945;

  /** donate_coffee_03 */
  public static final int donate_coffee_03 = 2131230946;

  /** drawer_menu_icon_tint */
  public static final int drawer_menu_icon_tint = 2131230947;

  /** drawer_menu_text_tint */
  public static final int drawer_menu_text_tint = 2131230948;

  /** goalist_logo */
  public static final int goalist_logo = 2131230949;

  /** gold_dark_texture */
  public static final int gold_dark_texture = 2131230950;

  /** gold_dark_texture_gradient */
  public static final int gold_dark_texture_gradient = 2131230951;

  /** gold_light_texture */
  public static final int gold_light_texture = 2131230952;

  /** gold_light_texture_gradient */
  public static final int gold_light_texture_gradient = 2131230953;

  /** gold_texture */
  public static final int gold_texture = 2131230954;

  /** gold_texture_gradient */
  public static final int gold_texture_gradient = 2131230955;

  /** gr_copper */
  public static final int gr_copper = 2131230956;

  /** gr_copper_reverse */
  public static final int gr_copper_reverse = 2131230957;

  /** gr_gold */
  public static final int gr_gold = 2131230958;

  /** gr_green_glow */
  public static final int gr_green_glow = 2131230959;

  /** gr_line_gold_light */
  public static final int gr_line_gold_light = 2131230960;

  /** gr_red_glow */
  public static final int gr_red_glow = 2131230961;

  /** gradient_bg_bluegrey */
  public static final int gradient_bg_bluegrey = 2131230962;

  /** gradient_bg_cream */
  public static final int gradient_bg_cream = 2131230963;

  /** gradient_bg_dark_bluegrey */
  public static final int gradient_bg_dark_bluegrey = 2131230964;

  /** gradient_bg_darkpink */
  public static final int gradient_bg_darkpink = 2131230965;

  /** gradient_bg_darkred */
  public static final int gradient_bg_darkred = 2131230966;

  /** gradient_bg_tr_darkblue */
  public static final int gradient_bg_tr_darkblue = 2131230967;

  /** gradient_bg_tr_darkgreen */
  public static final int gradient_bg_tr_darkgreen = 2131230968;

  /** gradient_bg_tr_darkpink */
  public static final int gradient_bg_tr_darkpink = 2131230969;

  /** gradient_cc_bluegrey */
  public static final int gradient_cc_bluegrey = 2131230970;

  /** gradient_cc_bluegrey_medium */
  public static final int gradient_cc_bluegrey_medium = 2131230971;

  /** gradient_gold */
  public static final int gradient_gold = 2131230972;

  /** graph_marker */
  public static final int graph_marker = 2131230973;

  /** graphic_bg_pattern */
  public static final int graphic_bg_pattern = 2131230974;

  /** graphic_pattern */
  public static final int graphic_pattern = 2131230975;

  /** help_vdeo_screen_shot */
  public static final int help_vdeo_screen_shot = 2131230976;

  /** ic_arrow_down_s */
  public static final int ic_arrow_down_s = 2131230977;

  /** ic_arrow_path_left_s */
  public static final int ic_arrow_path_left_s = 2131230978;

  /** ic_arrow_up_s */
  public static final int ic_arrow_up_s = 2131230979;

  /** ic_arrow_white_left_s */
  public static final int ic_arrow_white_left_s = 2131230980;

  /** ic_arrow_white_right_s */
  public static final int ic_arrow_white_right_s = 2131230981;

  /** ic_audiotrack_dark */
  public static final int ic_audiotrack_dark = 2131230982;

  /** ic_audiotrack_light */
  public static final int ic_audiotrack_light = 2131230983;

  /** ic_browser_s */
  public static final int ic_browser_s = 2131230984;

  /** ic_button_sort_ascending */
  public static final int ic_button_sort_ascending = 2131230985;

  /** ic_button_sort_descending */
  public static final int ic_button_sort_descending = 2131230986;

  /** ic_button_sort_none */
  public static final int ic_button_sort_none = 2131230987;

  /** ic_cat_cloud */
  public static final int ic_cat_cloud = 2131230988;

  /** ic_cat_comp */
  public static final int ic_cat_comp = 2131230989;

  /** ic_cat_draw */
  public static final int ic_cat_draw = 2131230990;

  /** ic_cat_food */
  public static final int ic_cat_food = 2131230991;

  /** ic_cat_friends */
  public static final int ic_cat_friends = 2131230992;

  /** ic_cat_health */
  public static final int ic_cat_health = 2131230993;

  /** ic_cat_important */
  public static final int ic_cat_important = 2131230994;

  /** ic_cat_location */
  public static final int ic_cat_location = 2131230995;

  /** ic_cat_love */
  public static final int ic_cat_love = 2131230996;

  /** ic_cat_money */
  public static final int ic_cat_money = 2131230997;

  /** ic_cat_movie */
  public static final int ic_cat_movie = 2131230998;

  /** ic_cat_music */
  public static final int ic_cat_music = 2131230999;

  /** ic_cat_picture */
  public static final int ic_cat_picture = 2131231000;

  /** ic_cat_recreational */
  public static final int ic_cat_recreational = 2131231001;

  /** ic_cat_secure */
  public static final int ic_cat_secure = 2131231002;

  /** ic_cat_spirit */
  public static final int ic_cat_spirit = 2131231003;

  /** ic_cat_sun */
  public static final int ic_cat_sun = 2131231004;

  /** ic_cat_talk */
  public static final int ic_cat_talk = 2131231005;

  /** ic_cat_tasks_sets */
  public static final int ic_cat_tasks_sets = 2131231006;

  /** ic_cat_thunder */
  public static final int ic_cat_thunder = 2131231007;

  /** ic_cat_time */
  public static final int ic_cat_time = 2131231008;

  /** ic_cat_trash */
  public static final int ic_cat_trash = 2131231009;

  /** ic_cat_travel */
  public static final int ic_cat_travel = 2131231010;

  /** ic_cat_unassigned */
  public static final int ic_cat_unassigned = 2131231011;

  /** ic_cat_valuable */
  public static final int ic_cat_valuable = 2131231012;

  /** ic_cat_vegetative */
  public static final int ic_cat_vegetative = 2131231013;

  /** ic_checked */
  public static final int ic_checked = 2131231014;

  /** ic_checklist_item */
  public static final int ic_checklist_item = 2131231015;

  /** ic_checklist_item_blue */
  public static final int ic_checklist_item_blue = 2131231016;

  /** ic_checklist_item_done */
  public static final int ic_checklist_item_done = 2131231017;

  /** ic_checklist_item_green */
  public static final int ic_checklist_item_green = 2131231018;

  /** ic_checklist_item_todo */
  public static final int ic_checklist_item_todo = 2131231019;

  /** ic_color */
  public static final int ic_color = 2131231020;

  /** ic_color_s */
  public static final int ic_color_s = 2131231021;

  /** ic_context_add */
  public static final int ic_context_add = 2131231022;

  /** ic_context_add_again */
  public static final int ic_context_add_again = 2131231023;

  /** ic_context_add_again_s */
  public static final int ic_context_add_again_s = 2131231024;

  /** ic_context_add_before */
  public static final int ic_context_add_before = 2131231025;

  /** ic_context_add_before_s */
  public static final int ic_context_add_before_s = 2131231026;

  /** ic_context_add_s */
  public static final int ic_context_add_s = 2131231027;

  /** ic_context_checklist */
  public static final int ic_context_checklist = 2131231028;

  /** ic_context_checklist_s */
  public static final int ic_context_checklist_s = 2131231029;

  /** ic_context_delete */
  public static final int ic_context_delete = 2131231030;

  /** ic_context_delete_s */
  public static final int ic_context_delete_s = 2131231031;

  /** ic_context_details */
  public static final int ic_context_details = 2131231032;

  /** ic_context_details_s */
  public static final int ic_context_details_s = 2131231033;

  /** ic_context_disable_audio */
  public static final int ic_context_disable_audio = 2131231034;

  /** ic_context_disable_audio_s */
  public static final int ic_context_disable_audio_s = 2131231035;

  /** ic_context_edit_details */
  public static final int ic_context_edit_details = 2131231036;

  /** ic_context_edit_details_s */
  public static final int ic_context_edit_details_s = 2131231037;

  /** ic_context_enable_audio */
  public static final int ic_context_enable_audio = 2131231038;

  /** ic_context_enable_audio_s */
  public static final int ic_context_enable_audio_s = 2131231039;

  /** ic_context_fix */
  public static final int ic_context_fix = 2131231040;

  /** ic_context_fix_s */
  public static final int ic_context_fix_s = 2131231041;

  /** ic_context_hide */
  public static final int ic_context_hide = 2131231042;

  /** ic_context_hide_s */
  public static final int ic_context_hide_s = 2131231043;

  /** ic_context_history_s */
  public static final int ic_context_history_s = 2131231044;

  /** ic_context_lenghten */
  public static final int ic_context_lenghten = 2131231045;

  /** ic_context_lenghten_s */
  public static final int ic_context_lenghten_s = 2131231046;

  /** ic_context_mark_done */
  public static final int ic_context_mark_done = 2131231047;

  /** ic_context_mark_done_huehue */
  public static final int ic_context_mark_done_huehue = 2131231048;

  /** ic_context_mark_done_red_dark */
  public static final int ic_context_mark_done_red_dark = 2131231049;

  /** ic_context_mark_done_s */
  public static final int ic_context_mark_done_s = 2131231050;

  /** ic_context_more_options */
  public static final int ic_context_more_options = 2131231051;

  /** ic_context_more_options_s */
  public static final int ic_context_more_options_s = 2131231052;

  /** ic_context_move */
  public static final int ic_context_move = 2131231053;

  /** ic_context_move_s */
  public static final int ic_context_move_s = 2131231054;

  /** ic_context_parallel */
  public static final int ic_context_parallel = 2131231055;

  /** ic_context_parallel_s */
  public static final int ic_context_parallel_s = 2131231056;

  /** ic_context_read_aloud_s */
  public static final int ic_context_read_aloud_s = 2131231057;

  /** ic_context_remove */
  public static final int ic_context_remove = 2131231058;

  /** ic_context_remove_s */
  public static final int ic_context_remove_s = 2131231059;

  /** ic_context_replace */
  public static final int ic_context_replace = 2131231060;

  /** ic_context_replace_s */
  public static final int ic_context_replace_s = 2131231061;

  /** ic_context_shorten */
  public static final int ic_context_shorten = 2131231062;

  /** ic_context_shorten_s */
  public static final int ic_context_shorten_s = 2131231063;

  /** ic_context_show_notes */
  public static final int ic_context_show_notes = 2131231064;

  /** ic_context_show_notes_s */
  public static final int ic_context_show_notes_s = 2131231065;

  /** ic_context_split */
  public static final int ic_context_split = 2131231066;

  /** ic_context_split_s */
  public static final int ic_context_split_s = 2131231067;

  /** ic_context_unfix */
  public static final int ic_context_unfix = 2131231068;

  /** ic_context_unfix_s */
  public static final int ic_context_unfix_s = 2131231069;

  /** ic_copy */
  public static final int ic_copy = 2131231070;

  /** ic_copy_s */
  public static final int ic_copy_s = 2131231071;

  /** ic_current */
  public static final int ic_current = 2131231072;

  /** ic_delete */
  public static final int ic_delete = 2131231073;

  /** ic_delete_graph */
  public static final int ic_delete_graph = 2131231074;

  /** ic_device_access_alarms */
  public static final int ic_device_access_alarms = 2131231075;

  /** ic_device_access_alarms_on */
  public static final int ic_device_access_alarms_on = 2131231076;

  /** ic_dialog_close_dark */
  public static final int ic_dialog_close_dark = 2131231077;

  /** ic_dialog_close_light */
  public static final int ic_dialog_close_light = 2131231078;

  /** ic_done */
  public static final int ic_done = 2131231079;

  /** ic_edit_graph */
  public static final int ic_edit_graph = 2131231080;

  /** ic_everyday_off */
  public static final int ic_everyday_off = 2131231081;

  /** ic_everyday_on */
  public static final int ic_everyday_on = 2131231082;

  /** ic_expand_blue_down */
  public static final int ic_expand_blue_down = 2131231083;

  /** ic_expand_blue_up */
  public static final int ic_expand_blue_up = 2131231084;

  /** ic_expand_down */
  public static final int ic_expand_down = 2131231085;

  /** ic_expand_down_s */
  public static final int ic_expand_down_s = 2131231086;

  /** ic_expand_up */
  public static final int ic_expand_up = 2131231087;

  /** ic_expand_up_s */
  public static final int ic_expand_up_s = 2131231088;

  /** ic_file */
  public static final int ic_file = 2131231089;

  /** ic_fixed_duration_off */
  public static final int ic_fixed_duration_off = 2131231090;

  /** ic_fixed_duration_on */
  public static final int ic_fixed_duration_on = 2131231091;

  /** ic_fixed_start_off */
  public static final int ic_fixed_start_off = 2131231092;

  /** ic_fixed_start_on */
  public static final int ic_fixed_start_on = 2131231093;

  /** ic_folder */
  public static final int ic_folder = 2131231094;

  /** ic_font_size */
  public static final int ic_font_size = 2131231095;

  /** ic_font_size_s */
  public static final int ic_font_size_s = 2131231096;

  /** ic_fullscreen_s */
  public static final int ic_fullscreen_s = 2131231097;

  /** ic_group_collapse_00 */
  public static final int ic_group_collapse_00 = 2131231098;

  /** ic_group_collapse_01 */
  public static final int ic_group_collapse_01 = 2131231099;

  /** ic_group_collapse_02 */
  public static final int ic_group_collapse_02 = 2131231100;

  /** ic_group_collapse_03 */
  public static final int ic_group_collapse_03 = 2131231101;

  /** ic_group_collapse_04 */
  public static final int ic_group_collapse_04 = 2131231102;

  /** ic_group_collapse_05 */
  public static final int ic_group_collapse_05 = 2131231103;

  /** ic_group_collapse_06 */
  public static final int ic_group_collapse_06 = 2131231104;

  /** ic_group_collapse_07 */
  public static final int ic_group_collapse_07 = 2131231105;

  /** ic_group_collapse_08 */
  public static final int ic_group_collapse_08 = 2131231106;

  /** ic_group_collapse_09 */
  public static final int ic_group_collapse_09 = 2131231107;

  /** ic_group_collapse_10 */
  public static final int ic_group_collapse_10 = 2131231108;

  /** ic_group_collapse_11 */
  public static final int ic_group_collapse_11 = 2131231109;

  /** ic_group_collapse_12 */
  public static final int ic_group_collapse_12 = 2131231110;

  /** ic_group_collapse_13 */
  public static final int ic_group_collapse_13 = 2131231111;

  /** ic_group_collapse_14 */
  public static final int ic_group_collapse_14 = 2131231112;

  /** ic_group_collapse_15 */
  public static final int ic_group_collapse_15 = 2131231113;

  /** ic_group_expand_00 */
  public static final int ic_group_expand_00 = 2131231114;

  /** ic_group_expand_01 */
  public static final int ic_group_expand_01 = 2131231115;

  /** ic_group_expand_02 */
  public static final int ic_group_expand_02 = 2131231116;

  /** ic_group_expand_03 */
  public static final int ic_group_expand_03 = 2131231117;

  /** ic_group_expand_04 */
  public static final int ic_group_expand_04 = 2131231118;

  /** ic_group_expand_05 */
  public static final int ic_group_expand_05 = 2131231119;

  /** ic_group_expand_06 */
  public static final int ic_group_expand_06 = 2131231120;

  /** ic_group_expand_07 */
  public static final int ic_group_expand_07 = 2131231121;

  /** ic_group_expand_08 */
  public static final int ic_group_expand_08 = 2131231122;

  /** ic_group_expand_09 */
  public static final int ic_group_expand_09 = 2131231123;

  /** ic_group_expand_10 */
  public static final int ic_group_expand_10 = 2131231124;

  /** ic_group_expand_11 */
  public static final int ic_group_expand_11 = 2131231125;

  /** ic_group_expand_12 */
  public static final int ic_group_expand_12 = 2131231126;

  /** ic_group_expand_13 */
  public static final int ic_group_expand_13 = 2131231127;

  /** ic_group_expand_14 */
  public static final int ic_group_expand_14 = 2131231128;

  /** ic_group_expand_15 */
  public static final int ic_group_expand_15 = 2131231129;

  /** ic_help_arrow_right */
  public static final int ic_help_arrow_right = 2131231130;

  /** ic_help_pause */
  public static final int ic_help_pause = 2131231131;

  /** ic_help_play */
  public static final int ic_help_play = 2131231132;

  /** ic_icon_s */
  public static final int ic_icon_s = 2131231133;

  /** ic_img_voting_power_bottom_s */
  public static final int ic_img_voting_power_bottom_s = 2131231134;

  /** ic_img_voting_power_middle_s */
  public static final int ic_img_voting_power_middle_s = 2131231135;

  /** ic_img_voting_power_top_s */
  public static final int ic_img_voting_power_top_s = 2131231136;

  /** ic_important_bl */
  public static final int ic_important_bl = 2131231137;

  /** ic_launcher_foreground */
  public static final int ic_launcher_foreground = 2131231138;

  /** ic_media_pause_dark */
  public static final int ic_media_pause_dark = 2131231139;

  /** ic_media_pause_light */
  public static final int ic_media_pause_light = 2131231140;

  /** ic_media_play_dark */
  public static final int ic_media_play_dark = 2131231141;

  /** ic_media_play_light */
  public static final int ic_media_play_light = 2131231142;

  /** ic_media_stop_dark */
  public static final int ic_media_stop_dark = 2131231143;

  /** ic_media_stop_light */
  public static final int ic_media_stop_light = 2131231144;

  /** ic_menu_about */
  public static final int ic_menu_about = 2131231145;

  /** ic_menu_about_s */
  public static final int ic_menu_about_s = 2131231146;

  /** ic_menu_add */
  public static final int ic_menu_add = 2131231147;

  /** ic_menu_add_s */
  public static final int ic_menu_add_s = 2131231148;

  /** ic_menu_backup */
  public static final int ic_menu_backup = 2131231149;

  /** ic_menu_backup_s */
  public static final int ic_menu_backup_s = 2131231150;

  /** ic_menu_categories */
  public static final int ic_menu_categories = 2131231151;

  /** ic_menu_categories_s */
  public static final int ic_menu_categories_s = 2131231152;

  /** ic_menu_dashboard */
  public static final int ic_menu_dashboard = 2131231153;

  /** ic_menu_dashboard_s */
  public static final int ic_menu_dashboard_s = 2131231154;

  /** ic_menu_daylist */
  public static final int ic_menu_daylist = 2131231155;

  /** ic_menu_daylist_s */
  public static final int ic_menu_daylist_s = 2131231156;

  /** ic_menu_donate */
  public static final int ic_menu_donate = 2131231157;

  /** ic_menu_edit_categories */
  public static final int ic_menu_edit_categories = 2131231158;

  /** ic_menu_edit_categories_s */
  public static final int ic_menu_edit_categories_s = 2131231159;

  /** ic_menu_goal_card */
  public static final int ic_menu_goal_card = 2131231160;

  /** ic_menu_goal_card_s */
  public static final int ic_menu_goal_card_s = 2131231161;

  /** ic_menu_help */
  public static final int ic_menu_help = 2131231162;

  /** ic_menu_help_s */
  public static final int ic_menu_help_s = 2131231163;

  /** ic_menu_modules */
  public static final int ic_menu_modules = 2131231164;

  /** ic_menu_modules_s */
  public static final int ic_menu_modules_s = 2131231165;

  /** ic_menu_project_card */
  public static final int ic_menu_project_card = 2131231166;

  /** ic_menu_project_card_s */
  public static final int ic_menu_project_card_s = 2131231167;

  /** ic_menu_rate */
  public static final int ic_menu_rate = 2131231168;

  /** ic_menu_rate_s */
  public static final int ic_menu_rate_s = 2131231169;

  /** ic_menu_recreational */
  public static final int ic_menu_recreational = 2131231170;

  /** ic_menu_recreational_s */
  public static final int ic_menu_recreational_s = 2131231171;

  /** ic_menu_reminders_s */
  public static final int ic_menu_reminders_s = 2131231172;

  /** ic_menu_search */
  public static final int ic_menu_search = 2131231173;

  /** ic_menu_search_s */
  public static final int ic_menu_search_s = 2131231174;

  /** ic_menu_send */
  public static final int ic_menu_send = 2131231175;

  /** ic_menu_send_s */
  public static final int ic_menu_send_s = 2131231176;

  /** ic_menu_settings */
  public static final int ic_menu_settings = 2131231177;

  /** ic_menu_settings_equalizer_s */
  public static final int ic_menu_settings_equalizer_s = 2131231178;

  /** ic_menu_settings_wheel_s */
  public static final int ic_menu_settings_wheel_s = 2131231179;

  /** ic_menu_share */
  public static final int ic_menu_share = 2131231180;

  /** ic_menu_share_s */
  public static final int ic_menu_share_s = 2131231181;

  /** ic_menu_stats */
  public static final int ic_menu_stats = 2131231182;

  /** ic_menu_stats_s */
  public static final int ic_menu_stats_s = 2131231183;

  /** ic_menu_tags */
  public static final int ic_menu_tags = 2131231184;

  /** ic_menu_tags_s */
  public static final int ic_menu_tags_s = 2131231185;

  /** ic_menu_task_card */
  public static final int ic_menu_task_card = 2131231186;

  /** ic_menu_task_card_s */
  public static final int ic_menu_task_card_s = 2131231187;

  /** ic_menu_task_sets_grey_s */
  public static final int ic_menu_task_sets_grey_s = 2131231188;

  /** ic_menu_task_sets_s */
  public static final int ic_menu_task_sets_s = 2131231189;

  /** ic_menu_tasks_sets */
  public static final int ic_menu_tasks_sets = 2131231190;

  /** ic_menu_tasks_sets_red_dark_ */
  public static final int ic_menu_tasks_sets_red_dark_ = 2131231191;

  /** ic_menu_themes */
  public static final int ic_menu_themes = 2131231192;

  /** ic_menu_themes_s */
  public static final int ic_menu_themes_s = 2131231193;

  /** ic_menu_tracking */
  public static final int ic_menu_tracking = 2131231194;

  /** ic_menu_tracking_s */
  public static final int ic_menu_tracking_s = 2131231195;

  /** ic_menu_unassigned */
  public static final int ic_menu_unassigned = 2131231196;

  /** ic_menu_unassigned_s */
  public static final int ic_menu_unassigned_s = 2131231197;

  /** ic_menu_valuable */
  public static final int ic_menu_valuable = 2131231198;

  /** ic_menu_valuable_s */
  public static final int ic_menu_valuable_s = 2131231199;

  /** ic_menu_value_card */
  public static final int ic_menu_value_card = 2131231200;

  /** ic_menu_value_card_s */
  public static final int ic_menu_value_card_s = 2131231201;

  /** ic_menu_vegetative */
  public static final int ic_menu_vegetative = 2131231202;

  /** ic_menu_vegetative_s */
  public static final int ic_menu_vegetative_s = 2131231203;

  /** ic_minus */
  public static final int ic_minus = 2131231204;

  /** ic_minus_huehue */
  public static final int ic_minus_huehue = 2131231205;

  /** ic_minus_light */
  public static final int ic_minus_light = 2131231206;

  /** ic_minus_red_dark */
  public static final int ic_minus_red_dark = 2131231207;

  /** ic_minus_s */
  public static final int ic_minus_s = 2131231208;

  /** ic_module_about */
  public static final int ic_module_about = 2131231209;

  /** ic_module_bug */
  public static final int ic_module_bug = 2131231210;

  /** ic_module_bug_s */
  public static final int ic_module_bug_s = 2131231211;

  /** ic_module_comment */
  public static final int ic_module_comment = 2131231212;

  /** ic_module_comment_s */
  public static final int ic_module_comment_s = 2131231213;

  /** ic_module_disabled */
  public static final int ic_module_disabled = 2131231214;

  /** ic_module_disabled_s */
  public static final int ic_module_disabled_s = 2131231215;

  /** ic_module_enabled */
  public static final int ic_module_enabled = 2131231216;

  /** ic_module_enabled_s */
  public static final int ic_module_enabled_s = 2131231217;

  /** ic_module_locked */
  public static final int ic_module_locked = 2131231218;

  /** ic_module_locked_full */
  public static final int ic_module_locked_full = 2131231219;

  /** ic_module_more */
  public static final int ic_module_more = 2131231220;

  /** ic_module_more_s */
  public static final int ic_module_more_s = 2131231221;

  /** ic_module_set */
  public static final int ic_module_set = 2131231222;

  /** ic_module_triangle */
  public static final int ic_module_triangle = 2131231223;

  /** ic_module_unlocked */
  public static final int ic_module_unlocked = 2131231224;

  /** ic_module_unlocked_full */
  public static final int ic_module_unlocked_full = 2131231225;

  /** ic_mr_button_connected_00_dark */
  public static final int ic_mr_button_connected_00_dark = 2131231226;

  /** ic_mr_button_connected_00_light */
  public static final int ic_mr_button_connected_00_light = 2131231227;

  /** ic_mr_button_connected_01_dark */
  public static final int ic_mr_button_connected_01_dark = 2131231228;

  /** ic_mr_button_connected_01_light */
  public static final int ic_mr_button_connected_01_light = 2131231229;

  /** ic_mr_button_connected_02_dark */
  public static final int ic_mr_button_connected_02_dark = 2131231230;

  /** ic_mr_button_connected_02_light */
  public static final int ic_mr_button_connected_02_light = 2131231231;

  /** ic_mr_button_connected_03_dark */
  public static final int ic_mr_button_connected_03_dark = 2131231232;

  /** ic_mr_button_connected_03_light */
  public static final int ic_mr_button_connected_03_light = 2131231233;

  /** ic_mr_button_connected_04_dark */
  public static final int ic_mr_button_connected_04_dark = 2131231234;

  /** ic_mr_button_connected_04_light */
  public static final int ic_mr_button_connected_04_light = 2131231235;

  /** ic_mr_button_connected_05_dark */
  public static final int ic_mr_button_connected_05_dark = 2131231236;

  /** ic_mr_button_connected_05_light */
  public static final int ic_mr_button_connected_05_light = 2131231237;

  /** ic_mr_button_connected_06_dark */
  public static final int ic_mr_button_connected_06_dark = 2131231238;

  /** ic_mr_button_connected_06_light */
  public static final int ic_mr_button_connected_06_light = 2131231239;

  /** ic_mr_button_connected_07_dark */
  public static final int ic_mr_button_connected_07_dark = 2131231240;

  /** ic_mr_button_connected_07_light */
  public static final int ic_mr_button_connected_07_light = 2131231241;

  /** ic_mr_button_connected_08_dark */
  public static final int ic_mr_button_connected_08_dark = 2131231242;

  /** ic_mr_button_connected_08_light */
  public static final int ic_mr_button_connected_08_light = 2131231243;

  /** ic_mr_button_connected_09_dark */
  public static final int ic_mr_button_connected_09_dark = 2131231244;

  /** ic_mr_button_connected_09_light */
  public static final int ic_mr_button_connected_09_light = 2131231245;

  /** ic_mr_button_connected_10_dark */
  public static final int ic_mr_button_connected_10_dark = 2131231246;

  /** ic_mr_button_connected_10_light */
  public static final int ic_mr_button_connected_10_light = 2131231247;

  /** ic_mr_button_connected_11_dark */
  public static final int ic_mr_button_connected_11_dark = 2131231248;

  /** ic_mr_button_connected_11_light */
  public static final int ic_mr_button_connected_11_light = 2131231249;

  /** ic_mr_button_connected_12_dark */
  public static final int ic_mr_button_connected_12_dark = 2131231250;

  /** ic_mr_button_connected_12_light */
  public static final int ic_mr_button_connected_12_light = 2131231251;

  /** ic_mr_button_connected_13_dark */
  public static final int ic_mr_button_connected_13_dark = 2131231252;

  /** ic_mr_button_connected_13_light */
  public static final int ic_mr_button_connected_13_light = 2131231253;

  /** ic_mr_button_connected_14_dark */
  public static final int ic_mr_button_connected_14_dark = 2131231254;

  /** ic_mr_button_connected_14_light */
  public static final int ic_mr_button_connected_14_light = 2131231255;

  /** ic_mr_button_connected_15_dark */
  public static final int ic_mr_button_connected_15_dark = 2131231256;

  /** ic_mr_button_connected_15_light */
  public static final int ic_mr_button_connected_15_light = 2131231257;

  /** ic_mr_button_connected_16_dark */
  public static final int ic_mr_button_connected_16_dark = 2131231258;

  /** ic_mr_button_connected_16_light */
  public static final int ic_mr_button_connected_16_light = 2131231259;

  /** ic_mr_button_connected_17_dark */
  public static final int ic_mr_button_connected_17_dark = 2131231260;

  /** ic_mr_button_connected_17_light */
  public static final int ic_mr_button_connected_17_light = 2131231261;

  /** ic_mr_button_connected_18_dark */
  public static final int ic_mr_button_connected_18_dark = 2131231262;

  /** ic_mr_button_connected_18_light */
  public static final int ic_mr_button_connected_18_light = 2131231263;

  /** ic_mr_button_connected_19_dark */
  public static final int ic_mr_button_connected_19_dark = 2131231264;

  /** ic_mr_button_connected_19_light */
  public static final int ic_mr_button_connected_19_light = 2131231265;

  /** ic_mr_button_connected_20_dark */
  public static final int ic_mr_button_connected_20_dark = 2131231266;

  /** ic_mr_button_connected_20_light */
  public static final int ic_mr_button_connected_20_light = 2131231267;

  /** ic_mr_button_connected_21_dark */
  public static final int ic_mr_button_connected_21_dark = 2131231268;

  /** ic_mr_button_connected_21_light */
  public static final int ic_mr_button_connected_21_light = 2131231269;

  /** ic_mr_button_connected_22_dark */
  public static final int ic_mr_button_connected_22_dark = 2131231270;

  /** ic_mr_button_connected_22_light */
  public static final int ic_mr_button_connected_22_light = 2131231271;

  /** ic_mr_button_connected_23_dark */
  public static final int ic_mr_button_connected_23_dark = 2131231272;

  /** ic_mr_button_connected_23_light */
  public static final int ic_mr_button_connected_23_light = 2131231273;

  /** ic_mr_button_connected_24_dark */
  public static final int ic_mr_button_connected_24_dark = 2131231274;

  /** ic_mr_button_connected_24_light */
  public static final int ic_mr_button_connected_24_light = 2131231275;

  /** ic_mr_button_connected_25_dark */
  public static final int ic_mr_button_connected_25_dark = 2131231276;

  /** ic_mr_button_connected_25_light */
  public static final int ic_mr_button_connected_25_light = 2131231277;

  /** ic_mr_button_connected_26_dark */
  public static final int ic_mr_button_connected_26_dark = 2131231278;

  /** ic_mr_button_connected_26_light */
  public static final int ic_mr_button_connected_26_light = 2131231279;

  /** ic_mr_button_connected_27_dark */
  public static final int ic_mr_button_connected_27_dark = 2131231280;

  /** ic_mr_button_connected_27_light */
  public static final int ic_mr_button_connected_27_light = 2131231281;

  /** ic_mr_button_connected_28_dark */
  public static final int ic_mr_button_connected_28_dark = 2131231282;

  /** ic_mr_button_connected_28_light */
  public static final int ic_mr_button_connected_28_light = 2131231283;

  /** ic_mr_button_connected_29_dark */
  public static final int ic_mr_button_connected_29_dark = 2131231284;

  /** ic_mr_button_connected_29_light */
  public static final int ic_mr_button_connected_29_light = 2131231285;

  /** ic_mr_button_connected_30_dark */
  public static final int ic_mr_button_connected_30_dark = 2131231286;

  /** ic_mr_button_connected_30_light */
  public static final int ic_mr_button_connected_30_light = 2131231287;

  /** ic_mr_button_connecting_00_dark */
  public static final int ic_mr_button_connecting_00_dark = 2131231288;

  /** ic_mr_button_connecting_00_light */
  public static final int ic_mr_button_connecting_00_light = 2131231289;

  /** ic_mr_button_connecting_01_dark */
  public static final int ic_mr_button_connecting_01_dark = 2131231290;

  /** ic_mr_button_connecting_01_light */
  public static final int ic_mr_button_connecting_01_light = 2131231291;

  /** ic_mr_button_connecting_02_dark */
  public static final int ic_mr_button_connecting_02_dark = 2131231292;

  /** ic_mr_button_connecting_02_light */
  public static final int ic_mr_button_connecting_02_light = 2131231293;

  /** ic_mr_button_connecting_03_dark */
  public static final int ic_mr_button_connecting_03_dark = 2131231294;

  /** ic_mr_button_connecting_03_light */
  public static final int ic_mr_button_connecting_03_light = 2131231295;

  /** ic_mr_button_connecting_04_dark */
  public static final int ic_mr_button_connecting_04_dark = 2131231296;

  /** ic_mr_button_connecting_04_light */
  public static final int ic_mr_button_connecting_04_light = 2131231297;

  /** ic_mr_button_connecting_05_dark */
  public static final int ic_mr_button_connecting_05_dark = 2131231298;

  /** ic_mr_button_connecting_05_light */
  public static final int ic_mr_button_connecting_05_light = 2131231299;

  /** ic_mr_button_connecting_06_dark */
  public static final int ic_mr_button_connecting_06_dark = 2131231300;

  /** ic_mr_button_connecting_06_light */
  public static final int ic_mr_button_connecting_06_light = 2131231301;

  /** ic_mr_button_connecting_07_dark */
  public static final int ic_mr_button_connecting_07_dark = 2131231302;

  /** ic_mr_button_connecting_07_light */
  public static final int ic_mr_button_connecting_07_light = 2131231303;

  /** ic_mr_button_connecting_08_dark */
  public static final int ic_mr_button_connecting_08_dark = 2131231304;

  /** ic_mr_button_connecting_08_light */
  public static final int ic_mr_button_connecting_08_light = 2131231305;

  /** ic_mr_button_connecting_09_dark */
  public static final int ic_mr_button_connecting_09_dark = 2131231306;

  /** ic_mr_button_connecting_09_light */
  public static final int ic_mr_button_connecting_09_light = 2131231307;

  /** ic_mr_button_connecting_10_dark */
  public static final int ic_mr_button_connecting_10_dark = 2131231308;

  /** ic_mr_button_connecting_10_light */
  public static final int ic_mr_button_connecting_10_light = 2131231309;

  /** ic_mr_button_connecting_11_dark */
  public static final int ic_mr_button_connecting_11_dark = 2131231310;

  /** ic_mr_button_connecting_11_light */
  public static final int ic_mr_button_connecting_11_light = 2131231311;

  /** ic_mr_button_connecting_12_dark */
  public static final int ic_mr_button_connecting_12_dark = 2131231312;

  /** ic_mr_button_connecting_12_light */
  public static final int ic_mr_button_connecting_12_light = 2131231313;

  /** ic_mr_button_connecting_13_dark */
  public static final int ic_mr_button_connecting_13_dark = 2131231314;

  /** ic_mr_button_connecting_13_light */
  public static final int ic_mr_button_connecting_13_light = 2131231315;

  /** ic_mr_button_connecting_14_dark */
  public static final int ic_mr_button_connecting_14_dark = 2131231316;

  /** ic_mr_button_connecting_14_light */
  public static final int ic_mr_button_connecting_14_light = 2131231317;

  /** ic_mr_button_connecting_15_dark */
  public static final int ic_mr_button_connecting_15_dark = 2131231318;

  /** ic_mr_button_connecting_15_light */
  public static final int ic_mr_button_connecting_15_light = 2131231319;

  /** ic_mr_button_connecting_16_dark */
  public static final int ic_mr_button_connecting_16_dark = 2131231320;

  /** ic_mr_button_connecting_16_light */
  public static final int ic_mr_button_connecting_16_light = 2131231321;

  /** ic_mr_button_connecting_17_dark */
  public static final int ic_mr_button_connecting_17_dark = 2131231322;

  /** ic_mr_button_connecting_17_light */
  public static final int ic_mr_button_connecting_17_light = 2131231323;

  /** ic_mr_button_connecting_18_dark */
  public static final int ic_mr_button_connecting_18_dark = 2131231324;

  /** ic_mr_button_connecting_18_light */
  public static final int ic_mr_button_connecting_18_light = 2131231325;

  /** ic_mr_button_connecting_19_dark */
  public static final int ic_mr_button_connecting_19_dark = 2131231326;

  /** ic_mr_button_connecting_19_light */
  public static final int ic_mr_button_connecting_19_light = 2131231327;

  /** ic_mr_button_connecting_20_dark */
  public static final int ic_mr_button_connecting_20_dark = 2131231328;

  /** ic_mr_button_connecting_20_light */
  public static final int ic_mr_button_connecting_20_light = 2131231329;

  /** ic_mr_button_connecting_21_dark */
  public static final int ic_mr_button_connecting_21_dark = 2131231330;

  /** ic_mr_button_connecting_21_light */
  public static final int ic_mr_button_connecting_21_light = 2131231331;

  /** ic_mr_button_connecting_22_dark */
  public static final int ic_mr_button_connecting_22_dark = 2131231332;

  /** ic_mr_button_connecting_22_light */
  public static final int ic_mr_button_connecting_22_light = 2131231333;

  /** ic_mr_button_connecting_23_dark */
  public static final int ic_mr_button_connecting_23_dark = 2131231334;

  /** ic_mr_button_connecting_23_light */
  public static final int ic_mr_button_connecting_23_light = 2131231335;

  /** ic_mr_button_connecting_24_dark */
  public static final int ic_mr_button_connecting_24_dark = 2131231336;

  /** ic_mr_button_connecting_24_light */
  public static final int ic_mr_button_connecting_24_light = 2131231337;

  /** ic_mr_button_connecting_25_dark */
  public static final int ic_mr_button_connecting_25_dark = 2131231338;

  /** ic_mr_button_connecting_25_light */
  public static final int ic_mr_button_connecting_25_light = 2131231339;

  /** ic_mr_button_connecting_26_dark */
  public static final int ic_mr_button_connecting_26_dark = 2131231340;

  /** ic_mr_button_connecting_26_light */
  public static final int ic_mr_button_connecting_26_light = 2131231341;

  /** ic_mr_button_connecting_27_dark */
  public static final int ic_mr_button_connecting_27_dark = 2131231342;

  /** ic_mr_button_connecting_27_light */
  public static final int ic_mr_button_connecting_27_light = 2131231343;

  /** ic_mr_button_connecting_28_dark */
  public static final int ic_mr_button_connecting_28_dark = 2131231344;

  /** ic_mr_button_connecting_28_light */
  public static final int ic_mr_button_connecting_28_light = 2131231345;

  /** ic_mr_button_connecting_29_dark */
  public static final int ic_mr_button_connecting_29_dark = 2131231346;

  /** ic_mr_button_connecting_29_light */
  public static final int ic_mr_button_connecting_29_light = 2131231347;

  /** ic_mr_button_connecting_30_dark */
  public static final int ic_mr_button_connecting_30_dark = 2131231348;

  /** ic_mr_button_connecting_30_light */
  public static final int ic_mr_button_connecting_30_light = 2131231349;

  /** ic_mr_button_disabled_dark */
  public static final int ic_mr_button_disabled_dark = 2131231350;

  /** ic_mr_button_disabled_light */
  public static final int ic_mr_button_disabled_light = 2131231351;

  /** ic_mr_button_disconnected_dark */
  public static final int ic_mr_button_disconnected_dark = 2131231352;

  /** ic_mr_button_disconnected_light */
  public static final int ic_mr_button_disconnected_light = 2131231353;

  /** ic_mr_button_grey */
  public static final int ic_mr_button_grey = 2131231354;

  /** ic_mtrl_chip_checked_black */
  public static final int ic_mtrl_chip_checked_black = 2131231355;

  /** ic_mtrl_chip_checked_circle */
  public static final int ic_mtrl_chip_checked_circle = 2131231356;

  /** ic_mtrl_chip_close_circle */
  public static final int ic_mtrl_chip_close_circle = 2131231357;

  /** ic_notification */
  public static final int ic_notification = 2131231358;

  /** ic_parallel_item */
  public static final int ic_parallel_item = 2131231359;

  /** ic_pause_off */
  public static final int ic_pause_off = 2131231360;

  /** ic_pause_on */
  public static final int ic_pause_on = 2131231361;

  /** ic_persistent */
  public static final int ic_persistent = 2131231362;

  /** ic_play_off */
  public static final int ic_play_off = 2131231363;

  /** ic_play_on */
  public static final int ic_play_on = 2131231364;

  /** ic_plus */
  public static final int ic_plus = 2131231365;

  /** ic_plus_grey_s */
  public static final int ic_plus_grey_s = 2131231366;

  /** ic_plus_huehue */
  public static final int ic_plus_huehue = 2131231367;

  /** ic_plus_light */
  public static final int ic_plus_light = 2131231368;

  /** ic_plus_red_dark */
  public static final int ic_plus_red_dark = 2131231369;

  /** ic_plus_s */
  public static final int ic_plus_s = 2131231370;

  /** ic_plusone_medium_off_client */
  public static final int ic_plusone_medium_off_client = 2131231371;

  /** ic_plusone_small_off_client */
  public static final int ic_plusone_small_off_client = 2131231372;

  /** ic_plusone_standard_off_client */
  public static final int ic_plusone_standard_off_client = 2131231373;

  /** ic_plusone_tall_off_client */
  public static final int ic_plusone_tall_off_client = 2131231374;

  /** ic_rec_off */
  public static final int ic_rec_off = 2131231375;

  /** ic_rec_on */
  public static final int ic_rec_on = 2131231376;

  /** ic_recurrent */
  public static final int ic_recurrent = 2131231377;

  /** ic_recurrent_s */
  public static final int ic_recurrent_s = 2131231378;

  /** ic_release */
  public static final int ic_release = 2131231379;

  /** ic_release_s */
  public static final int ic_release_s = 2131231380;

  /** ic_reports */
  public static final int ic_reports = 2131231381;

  /** ic_set_grey */
  public static final int ic_set_grey = 2131231382;

  /** ic_state_negative */
  public static final int ic_state_negative = 2131231383;

  /** ic_state_positive */
  public static final int ic_state_positive = 2131231384;

  /** ic_state_unknown */
  public static final int ic_state_unknown = 2131231385;

  /** ic_stop_off */
  public static final int ic_stop_off = 2131231386;

  /** ic_stop_on */
  public static final int ic_stop_on = 2131231387;

  /** ic_stretch */
  public static final int ic_stretch = 2131231388;

  /** ic_stretch_light_ */
  public static final int ic_stretch_light_ = 2131231389;

  /** ic_stretch_s */
  public static final int ic_stretch_s = 2131231390;

  /** ic_sup_device */
  public static final int ic_sup_device = 2131231391;

  /** ic_sup_device_s */
  public static final int ic_sup_device_s = 2131231392;

  /** ic_sup_error */
  public static final int ic_sup_error = 2131231393;

  /** ic_sup_link */
  public static final int ic_sup_link = 2131231394;

  /** ic_sup_link_s */
  public static final int ic_sup_link_s = 2131231395;

  /** ic_sup_modules */
  public static final int ic_sup_modules = 2131231396;

  /** ic_sup_pdf */
  public static final int ic_sup_pdf = 2131231397;

  /** ic_sup_simplify */
  public static final int ic_sup_simplify = 2131231398;

  /** ic_sup_task */
  public static final int ic_sup_task = 2131231399;

  /** ic_sup_translate */
  public static final int ic_sup_translate = 2131231400;

  /** ic_sup_tweet */
  public static final int ic_sup_tweet = 2131231401;

  /** ic_sup_video */
  public static final int ic_sup_video = 2131231402;

  /** ic_unchecked */
  public static final int ic_unchecked = 2131231403;

  /** ic_vol_type_speaker_dark */
  public static final int ic_vol_type_speaker_dark = 2131231404;

  /** ic_vol_type_speaker_group_dark */
  public static final int ic_vol_type_speaker_group_dark = 2131231405;

  /** ic_vol_type_speaker_group_light */
  public static final int ic_vol_type_speaker_group_light = 2131231406;

  /** ic_vol_type_speaker_light */
  public static final int ic_vol_type_speaker_light = 2131231407;

  /** ic_vol_type_tv_dark */
  public static final int ic_vol_type_tv_dark = 2131231408;

  /** ic_vol_type_tv_light */
  public static final int ic_vol_type_tv_light = 2131231409;

  /** ic_widget */
  public static final int ic_widget = 2131231410;

  /** img_voting_power_bottom_s */
  public static final int img_voting_power_bottom_s = 2131231411;

  /** img_voting_power_middle_s */
  public static final int img_voting_power_middle_s = 2131231412;

  /** img_voting_power_top_s */
  public static final int img_voting_power_top_s = 2131231413;

  /** item_feedback_theme_chai */
  public static final int item_feedback_theme_chai = 2131231414;

  /** item_feedback_theme_dark_grey */
  public static final int item_feedback_theme_dark_grey = 2131231415;

  /** item_feedback_theme_green */
  public static final int item_feedback_theme_green = 2131231416;

  /** item_feedback_theme_grey */
  public static final int item_feedback_theme_grey = 2131231417;

  /** item_feedback_theme_mili */
  public static final int item_feedback_theme_mili = 2131231418;

  /** item_feedback_theme_ocean */
  public static final int item_feedback_theme_ocean = 2131231419;

  /** item_feedback_theme_pink */
  public static final int item_feedback_theme_pink = 2131231420;

  /** item_feedback_theme_purple */
  public static final int item_feedback_theme_purple = 2131231421;

  /** light_ic_icon */
  public static final int light_ic_icon = 2131231422;

  /** list_elem_light */
  public static final int list_elem_light = 2131231423;

  /** m_shorten */
  public static final int m_shorten = 2131231424;

  /** mr_button_connected_dark */
  public static final int mr_button_connected_dark = 2131231425;

  /** mr_button_connected_light */
  public static final int mr_button_connected_light = 2131231426;

  /** mr_button_connecting_dark */
  public static final int mr_button_connecting_dark = 2131231427;

  /** mr_button_connecting_light */
  public static final int mr_button_connecting_light = 2131231428;

  /** mr_button_dark */
  public static final int mr_button_dark = 2131231429;

  /** mr_button_light */
  public static final int mr_button_light = 2131231430;

  /** mr_dialog_close_dark */
  public static final int mr_dialog_close_dark = 2131231431;

  /** mr_dialog_close_light */
  public static final int mr_dialog_close_light = 2131231432;

  /** mr_dialog_material_background_dark */
  public static final int mr_dialog_material_background_dark = 2131231433;

  /** mr_dialog_material_background_light */
  public static final int mr_dialog_material_background_light = 2131231434;

  /** mr_group_collapse */
  public static final int mr_group_collapse = 2131231435;

  /** mr_group_expand */
  public static final int mr_group_expand = 2131231436;

  /** mr_media_pause_dark */
  public static final int mr_media_pause_dark = 2131231437;

  /** mr_media_pause_light */
  public static final int mr_media_pause_light = 2131231438;

  /** mr_media_play_dark */
  public static final int mr_media_play_dark = 2131231439;

  /** mr_media_play_light */
  public static final int mr_media_play_light = 2131231440;

  /** mr_media_stop_dark */
  public static final int mr_media_stop_dark = 2131231441;

  /** mr_media_stop_light */
  public static final int mr_media_stop_light = 2131231442;

  /** mr_vol_type_audiotrack_dark */
  public static final int mr_vol_type_audiotrack_dark = 2131231443;

  /** mr_vol_type_audiotrack_light */
  public static final int mr_vol_type_audiotrack_light = 2131231444;

  /** mtrl_snackbar_background */
  public static final int mtrl_snackbar_background = 2131231445;

  /** mtrl_tabs_default_indicator */
  public static final int mtrl_tabs_default_indicator = 2131231446;

  /** navigation_empty_icon */
  public static final int navigation_empty_icon = 2131231447;

  /** notification_action_background */
  public static final int notification_action_background = 2131231448;

  /** notification_bg */
  public static final int notification_bg = 2131231449;

  /** notification_bg_low */
  public static final int notification_bg_low = 2131231450;

  /** notification_bg_low_normal */
  public static final int notification_bg_low_normal = 2131231451;

  /** notification_bg_low_pressed */
  public static final int notification_bg_low_pressed = 2131231452;

  /** notification_bg_normal */
  public static final int notification_bg_normal = 2131231453;

  /** notification_bg_normal_pressed */
  public static final int notification_bg_normal_pressed = 2131231454;

  /** notification_icon_background */
  public static final int notification_icon_background = 2131231455;

  /** notification_template_icon_bg */
  public static final int notification_template_icon_bg = 2131231456;

  /** notification_template_icon_low_bg */
  public static final int notification_template_icon_low_bg = 2131231457;

  /** notification_tile_bg */
  public static final int notification_tile_bg = 2131231458;

  /** notify_panel_notification_icon_bg */
  public static final int notify_panel_notification_icon_bg = 2131231459;

  /** orange_medium */
  public static final int orange_medium = 2131231460;

  /** places_ic_clear */
  public static final int places_ic_clear = 2131231461;

  /** places_ic_search */
  public static final int places_ic_search = 2131231462;

  /** popup_content */
  public static final int popup_content = 2131231463;

  /** popup_top */
  public static final int popup_top = 2131231464;

  /** powered_by_google_dark */
  public static final int powered_by_google_dark = 2131231465;

  /** powered_by_google_light */
  public static final int powered_by_google_light = 2131231466;

  /** progress */
  public static final int progress = 2131231467;

  /** progress_bar_bg */
  public static final int progress_bar_bg = 2131231468;

  /** progress_bar_bg_checklist */
  public static final int progress_bar_bg_checklist = 2131231469;

  /** progress_bar_bg_dark */
  public static final int progress_bar_bg_dark = 2131231470;

  /** progress_bar_primary */
  public static final int progress_bar_primary = 2131231471;

  /** progress_bar_primary_checklist */
  public static final int progress_bar_primary_checklist = 2131231472;

  /** progress_checklist */
  public static final int progress_checklist = 2131231473;

  /** progress_horizontal */
  public static final int progress_horizontal = 2131231474;

  /** progress_log_widget_ge */
  public static final int progress_log_widget_ge = 2131231475;

  /** progress_log_widget_st */
  public static final int progress_log_widget_st = 2131231476;

  /** progress_task_widget */
  public static final int progress_task_widget = 2131231477;

  /** quantum_ic_art_track_grey600_48 */
  public static final int quantum_ic_art_track_grey600_48 = 2131231478;

  /** quantum_ic_bigtop_updates_white_24 */
  public static final int quantum_ic_bigtop_updates_white_24 = 2131231479;

  /** quantum_ic_cast_connected_white_24 */
  public static final int quantum_ic_cast_connected_white_24 = 2131231480;

  /** quantum_ic_cast_white_36 */
  public static final int quantum_ic_cast_white_36 = 2131231481;

  /** quantum_ic_clear_white_24 */
  public static final int quantum_ic_clear_white_24 = 2131231482;

  /** quantum_ic_closed_caption_grey600_36 */
  public static final int quantum_ic_closed_caption_grey600_36 = 2131231483;

  /** quantum_ic_closed_caption_white_36 */
  public static final int quantum_ic_closed_caption_white_36 = 2131231484;

  /** quantum_ic_forward_10_white_24 */
  public static final int quantum_ic_forward_10_white_24 = 2131231485;

  /** quantum_ic_forward_30_grey600_36 */
  public static final int quantum_ic_forward_30_grey600_36 = 2131231486;

  /** quantum_ic_forward_30_white_24 */
  public static final int quantum_ic_forward_30_white_24 = 2131231487;

  /** quantum_ic_forward_30_white_36 */
  public static final int quantum_ic_forward_30_white_36 = 2131231488;

  /** quantum_ic_keyboard_arrow_down_white_36 */
  public static final int quantum_ic_keyboard_arrow_down_white_36 = 2131231489;

  /** quantum_ic_pause_circle_filled_grey600_36 */
  public static final int quantum_ic_pause_circle_filled_grey600_36 = 2131231490;

  /** quantum_ic_pause_circle_filled_white_36 */
  public static final int quantum_ic_pause_circle_filled_white_36 = 2131231491;

  /** quantum_ic_pause_grey600_36 */
  public static final int quantum_ic_pause_grey600_36 = 2131231492;

  /** quantum_ic_pause_grey600_48 */
  public static final int quantum_ic_pause_grey600_48 = 2131231493;

  /** quantum_ic_pause_white_24 */
  public static final int quantum_ic_pause_white_24 = 2131231494;

  /** quantum_ic_play_arrow_grey600_36 */
  public static final int quantum_ic_play_arrow_grey600_36 = 2131231495;

  /** quantum_ic_play_arrow_grey600_48 */
  public static final int quantum_ic_play_arrow_grey600_48 = 2131231496;

  /** quantum_ic_play_arrow_white_24 */
  public static final int quantum_ic_play_arrow_white_24 = 2131231497;

  /** quantum_ic_play_circle_filled_grey600_36 */
  public static final int quantum_ic_play_circle_filled_grey600_36 = 2131231498;

  /** quantum_ic_play_circle_filled_white_36 */
  public static final int quantum_ic_play_circle_filled_white_36 = 2131231499;

  /** quantum_ic_refresh_white_24 */
  public static final int quantum_ic_refresh_white_24 = 2131231500;

  /** quantum_ic_replay_10_white_24 */
  public static final int quantum_ic_replay_10_white_24 = 2131231501;

  /** quantum_ic_replay_30_grey600_36 */
  public static final int quantum_ic_replay_30_grey600_36 = 2131231502;

  /** quantum_ic_replay_30_white_24 */
  public static final int quantum_ic_replay_30_white_24 = 2131231503;

  /** quantum_ic_replay_30_white_36 */
  public static final int quantum_ic_replay_30_white_36 = 2131231504;

  /** quantum_ic_replay_white_24 */
  public static final int quantum_ic_replay_white_24 = 2131231505;

  /** quantum_ic_skip_next_grey600_36 */
  public static final int quantum_ic_skip_next_grey600_36 = 2131231506;

  /** quantum_ic_skip_next_white_24 */
  public static final int quantum_ic_skip_next_white_24 = 2131231507;

  /** quantum_ic_skip_next_white_36 */
  public static final int quantum_ic_skip_next_white_36 = 2131231508;

  /** quantum_ic_skip_previous_grey600_36 */
  public static final int quantum_ic_skip_previous_grey600_36 = 2131231509;

  /** quantum_ic_skip_previous_white_24 */
  public static final int quantum_ic_skip_previous_white_24 = 2131231510;

  /** quantum_ic_skip_previous_white_36 */
  public static final int quantum_ic_skip_previous_white_36 = 2131231511;

  /** quantum_ic_stop_grey600_36 */
  public static final int quantum_ic_stop_grey600_36 = 2131231512;

  /** quantum_ic_stop_grey600_48 */
  public static final int quantum_ic_stop_grey600_48 = 2131231513;

  /** quantum_ic_stop_white_24 */
  public static final int quantum_ic_stop_white_24 = 2131231514;

  /** quantum_ic_volume_off_grey600_36 */
  public static final int quantum_ic_volume_off_grey600_36 = 2131231515;

  /** quantum_ic_volume_off_white_36 */
  public static final int quantum_ic_volume_off_white_36 = 2131231516;

  /** quantum_ic_volume_up_grey600_36 */
  public static final int quantum_ic_volume_up_grey600_36 = 2131231517;

  /** quantum_ic_volume_up_white_36 */
  public static final int quantum_ic_volume_up_white_36 = 2131231518;

  /** rectangle_dark_border_rounded */
  public static final int rectangle_dark_border_rounded = 2131231519;

  /** rectangle_transparent_border_rounded */
  public static final int rectangle_transparent_border_rounded = 2131231520;

  /** round_button_blue_dark_on */
  public static final int round_button_blue_dark_on = 2131231521;

  /** round_button_blue_darker_off */
  public static final int round_button_blue_darker_off = 2131231522;

  /** round_button_brown_dark */
  public static final int round_button_brown_dark = 2131231523;

  /** round_button_brown_lig */
  public static final int round_button_brown_lig = 2131231524;

  /** round_button_brown_off */
  public static final int round_button_brown_off = 2131231525;

  /** round_button_copper */
  public static final int round_button_copper = 2131231526;

  /** round_button_darkblue */
  public static final int round_button_darkblue = 2131231527;

  /** round_button_darkblue_dark */
  public static final int round_button_darkblue_dark = 2131231528;

  /** round_button_gold_off */
  public static final int round_button_gold_off = 2131231529;

  /** round_button_gold_on */
  public static final int round_button_gold_on = 2131231530;

  /** round_button_green */
  public static final int round_button_green = 2131231531;

  /** round_button_green_dark */
  public static final int round_button_green_dark = 2131231532;

  /** round_button_green_nb */
  public static final int round_button_green_nb = 2131231533;

  /** round_button_greengold */
  public static final int round_button_greengold = 2131231534;

  /** round_button_grey */
  public static final int round_button_grey = 2131231535;

  /** round_button_grey_light */
  public static final int round_button_grey_light = 2131231536;

  /** round_button_grey_nb */
  public static final int round_button_grey_nb = 2131231537;

  /** round_button_grey_off */
  public static final int round_button_grey_off = 2131231538;

  /** round_button_light_grey_off */
  public static final int round_button_light_grey_off = 2131231539;

  /** round_button_off */
  public static final int round_button_off = 2131231540;

  /** round_button_on */
  public static final int round_button_on = 2131231541;

  /** round_button_orange */
  public static final int round_button_orange = 2131231542;

  /** round_button_ping_dark */
  public static final int round_button_ping_dark = 2131231543;

  /** round_button_pink_on */
  public static final int round_button_pink_on = 2131231544;

  /** round_button_red */
  public static final int round_button_red = 2131231545;

  /** round_button_red_dark */
  public static final int round_button_red_dark = 2131231546;

  /** round_button_red_dark_on */
  public static final int round_button_red_dark_on = 2131231547;

  /** round_button_red_nb */
  public static final int round_button_red_nb = 2131231548;

  /** round_button_redgold */
  public static final int round_button_redgold = 2131231549;

  /** round_button_tr_blue_off */
  public static final int round_button_tr_blue_off = 2131231550;

  /** round_button_tr_green_off */
  public static final int round_button_tr_green_off = 2131231551;

  /** round_button_tr_green_on */
  public static final int round_button_tr_green_on = 2131231552;

  /** round_button_tr_pink_off */
  public static final int round_button_tr_pink_off = 2131231553;

  /** round_button_white */
  public static final int round_button_white = 2131231554;

  /** round_button_yellow_off */
  public static final int round_button_yellow_off = 2131231555;

  /** s_ic_cat_car */
  public static final int s_ic_cat_car = 2131231556;

  /** s_ic_cat_cloud */
  public static final int s_ic_cat_cloud = 2131231557;

  /** s_ic_cat_comp */
  public static final int s_ic_cat_comp = 2131231558;

  /** s_ic_cat_draw */
  public static final int s_ic_cat_draw = 2131231559;

  /** s_ic_cat_food */
  public static final int s_ic_cat_food = 2131231560;

  /** s_ic_cat_friends */
  public static final int s_ic_cat_friends = 2131231561;

  /** s_ic_cat_health */
  public static final int s_ic_cat_health = 2131231562;

  /** s_ic_cat_important */
  public static final int s_ic_cat_important = 2131231563;

  /** s_ic_cat_location */
  public static final int s_ic_cat_location = 2131231564;

  /** s_ic_cat_love */
  public static final int s_ic_cat_love = 2131231565;

  /** s_ic_cat_money */
  public static final int s_ic_cat_money = 2131231566;

  /** s_ic_cat_movie */
  public static final int s_ic_cat_movie = 2131231567;

  /** s_ic_cat_music */
  public static final int s_ic_cat_music = 2131231568;

  /** s_ic_cat_picture */
  public static final int s_ic_cat_picture = 2131231569;

  /** s_ic_cat_recreational */
  public static final int s_ic_cat_recreational = 2131231570;

  /** s_ic_cat_secure */
  public static final int s_ic_cat_secure = 2131231571;

  /** s_ic_cat_spirit */
  public static final int s_ic_cat_spirit = 2131231572;

  /** s_ic_cat_sport */
  public static final int s_ic_cat_sport = 2131231573;

  /** s_ic_cat_sun */
  public static final int s_ic_cat_sun = 2131231574;

  /** s_ic_cat_talk */
  public static final int s_ic_cat_talk = 2131231575;

  /** s_ic_cat_thash */
  public static final int s_ic_cat_thash = 2131231576;

  /** s_ic_cat_thunder */
  public static final int s_ic_cat_thunder = 2131231577;

  /** s_ic_cat_time */
  public static final int s_ic_cat_time = 2131231578;

  /** s_ic_cat_travel */
  public static final int s_ic_cat_travel = 2131231579;

  /** s_ic_cat_unassigned */
  public static final int s_ic_cat_unassigned = 2131231580;

  /** s_ic_cat_valuable */
  public static final int s_ic_cat_valuable = 2131231581;

  /** search_cc_black */
  public static final int search_cc_black = 2131231582;

  /** search_cc_blue */
  public static final int search_cc_blue = 2131231583;

  /** search_cc_bluegrey */
  public static final int search_cc_bluegrey = 2131231584;

  /** search_cc_brightgreen */
  public static final int search_cc_brightgreen = 2131231585;

  /** search_cc_brightred */
  public static final int search_cc_brightred = 2131231586;

  /** search_cc_brown */
  public static final int search_cc_brown = 2131231587;

  /** search_cc_darkblue */
  public static final int search_cc_darkblue = 2131231588;

  /** search_cc_darkestolive */
  public static final int search_cc_darkestolive = 2131231589;

  /** search_cc_darkmagenta */
  public static final int search_cc_darkmagenta = 2131231590;

  /** search_cc_darkolive */
  public static final int search_cc_darkolive = 2131231591;

  /** search_cc_gold */
  public static final int search_cc_gold = 2131231592;

  /** search_cc_green */
  public static final int search_cc_green = 2131231593;

  /** search_cc_grey */
  public static final int search_cc_grey = 2131231594;

  /** search_cc_indigo */
  public static final int search_cc_indigo = 2131231595;

  /** search_cc_lime */
  public static final int search_cc_lime = 2131231596;

  /** search_cc_magenta */
  public static final int search_cc_magenta = 2131231597;

  /** search_cc_olive */
  public static final int search_cc_olive = 2131231598;

  /** search_cc_orange */
  public static final int search_cc_orange = 2131231599;

  /** search_cc_pink */
  public static final int search_cc_pink = 2131231600;

  /** search_cc_purple */
  public static final int search_cc_purple = 2131231601;

  /** search_cc_red */
  public static final int search_cc_red = 2131231602;

  /** search_cc_transparent */
  public static final int search_cc_transparent = 2131231603;

  /** search_cc_turquoise */
  public static final int search_cc_turquoise = 2131231604;

  /** search_cc_white */
  public static final int search_cc_white = 2131231605;

  /** search_cc_yellow */
  public static final int search_cc_yellow = 2131231606;

  /** shadow */
  public static final int shadow = 2131231607;

  /** shadow_value */
  public static final int shadow_value = 2131231608;

  /** snackbar_background */
  public static final int snackbar_background = 2131231609;

  /** tag_button_left_round_grey */
  public static final int tag_button_left_round_grey = 2131231610;

  /** tag_button_left_round_red */
  public static final int tag_button_left_round_red = 2131231611;

  /** tag_item_off */
  public static final int tag_item_off = 2131231612;

  /** tag_item_on */
  public static final int tag_item_on = 2131231613;

  /** task_item_color_yellow_left */
  public static final int task_item_color_yellow_left = 2131231614;

  /** task_item_off */
  public static final int task_item_off = 2131231615;

  /** task_item_off_dark */
  public static final int task_item_off_dark = 2131231616;

  /** task_item_off_green_dark */
  public static final int task_item_off_green_dark = 2131231617;

  /** task_item_off_light */
  public static final int task_item_off_light = 2131231618;

  /** task_item_off_pink_dark */
  public static final int task_item_off_pink_dark = 2131231619;

  /** task_item_on */
  public static final int task_item_on = 2131231620;

  /** task_item_on_dark */
  public static final int task_item_on_dark = 2131231621;

  /** task_item_on_green_dark */
  public static final int task_item_on_green_dark = 2131231622;

  /** task_item_on_light */
  public static final int task_item_on_light = 2131231623;

  /** task_item_on_pink_dark */
  public static final int task_item_on_pink_dark = 2131231624;

  /** tint_icon */
  public static final int tint_icon = 2131231625;

  /** toast_background */
  public static final int toast_background = 2131231626;

  /** tooltip_frame_dark */
  public static final int tooltip_frame_dark = 2131231627;

  /** tooltip_frame_light */
  public static final int tooltip_frame_light = 2131231628;

  /** tracker_placeholder */
  public static final int tracker_placeholder = 2131231629;

  /** transition_screen */
  public static final int transition_screen = 2131231630;

  /** triangle */
  public static final int triangle = 2131231631;

  /** widget_log_sc_dark */
  public static final int widget_log_sc_dark = 2131231632;

  /** widget_log_sc_gold */
  public static final int widget_log_sc_gold = 2131231633;

  /** widget_log_sc_light */
  public static final int widget_log_sc_light = 2131231634;

  /** widget_progress_bar_dark */
  public static final int widget_progress_bar_dark = 2131231635;

  /** widget_progress_bar_huehue */
  public static final int widget_progress_bar_huehue = 2131231636;

  /** widget_progress_bar_light */
  public static final int widget_progress_bar_light = 2131231637;

  /** widget_sc_dark */
  public static final int widget_sc_dark = 2131231638;

  /** widget_sc_gold */
  public static final int widget_sc_gold = 2131231639;

  /** widget_sc_light */
  public static final int widget_sc_light = 2131231640;
}

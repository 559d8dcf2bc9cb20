/*
 * Holds a fixed table of named int constants, one per drawable name, with no methods and no
 * mutable state, so callers only ever read fields. Most fields are compile-time constants given at
 * their declarations. Two are blank finals that the static block at the end fills in, so they are
 * run-time values read from this class when it initializes. Values rise strictly from the first
 * field to the last, in the same order as the names sort. Consecutive runs are broken by gaps of
 * values that no field here holds.
 */
package app.resources;

/**
 * Declared final with only the implicit public constructor; every member is static, so an instance
 * would carry nothing and callers reach fields through the class name.
 */
public final class DrawableIds {
    /**
     * First of an unbroken run: each following abc_ name up to abc_vector_test is the previous
     * value plus one, so 2131230727 here, 2131230728 on the next line, and 2131230810 after 84
     * entries. Nothing checks these numbers, so the compiler would accept any int here, including
     * a duplicate of another field.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230727;
    public static final int abc_action_bar_item_background_material = 2131230728;
    public static final int abc_btn_borderless_material = 2131230729;
    public static final int abc_btn_check_material = 2131230730;
    /**
     * The _000 and _015 entries sit next to each other at 2131230731 and 2131230732, because their
     * names differ only in that suffix and no other name sorts between them.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230731;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230732;
    public static final int abc_btn_colored_material = 2131230733;
    public static final int abc_btn_default_mtrl_shape = 2131230734;
    public static final int abc_btn_radio_material = 2131230735;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230736;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230737;
    /**
     * The suffixes 00001 and 00012 are part of the names and sort as text, which keeps this pair
     * adjacent at 2131230738 and 2131230739.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230738;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230739;
    public static final int abc_cab_background_internal_bg = 2131230740;
    public static final int abc_cab_background_top_material = 2131230741;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230742;
    public static final int abc_control_background_material = 2131230743;
    public static final int abc_dialog_material_background = 2131230744;
    public static final int abc_edit_text_material = 2131230745;
    /**
     * The abc_ic_ names run without gaps from 2131230746 to 2131230764, so each one's value is
     * 2131230746 plus its position in this stretch; abc_ic_voice_search_api_material, the
     * nineteenth, is 2131230746 plus 18.
     */
    public static final int abc_ic_ab_back_material = 2131230746;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230747;
    public static final int abc_ic_clear_material = 2131230748;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230749;
    public static final int abc_ic_go_search_api_material = 2131230750;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230751;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230752;
    public static final int abc_ic_menu_overflow_material = 2131230753;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230754;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230755;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230756;
    public static final int abc_ic_search_api_material = 2131230757;
    /**
     * Sorting puts the three black star sizes (16, 36, 48) first at 2131230758 to 2131230760, then
     * the three half variants at 2131230761 to 2131230763.
     */
    public static final int abc_ic_star_black_16dp = 2131230758;
    public static final int abc_ic_star_black_36dp = 2131230759;
    public static final int abc_ic_star_black_48dp = 2131230760;
    public static final int abc_ic_star_half_black_16dp = 2131230761;
    public static final int abc_ic_star_half_black_36dp = 2131230762;
    public static final int abc_ic_star_half_black_48dp = 2131230763;
    public static final int abc_ic_voice_search_api_material = 2131230764;
    /**
     * Dark and light variants sort by their last word, so each _dark value is exactly one below
     * its _light twin, as with 2131230765 and 2131230766 here. The list selector pairs below keep
     * the same rule, for example 2131230777 and 2131230778.
     */
    public static final int abc_item_background_holo_dark = 2131230765;
    public static final int abc_item_background_holo_light = 2131230766;
    public static final int abc_list_divider_material = 2131230767;
    public static final int abc_list_divider_mtrl_alpha = 2131230768;
    public static final int abc_list_focused_holo = 2131230769;
    public static final int abc_list_longpressed_holo = 2131230770;
    public static final int abc_list_pressed_holo_dark = 2131230771;
    public static final int abc_list_pressed_holo_light = 2131230772;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230773;
    public static final int abc_list_selector_background_transition_holo_light = 2131230774;
    public static final int abc_list_selector_disabled_holo_dark = 2131230775;
    public static final int abc_list_selector_disabled_holo_light = 2131230776;
    public static final int abc_list_selector_holo_dark = 2131230777;
    public static final int abc_list_selector_holo_light = 2131230778;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230779;
    public static final int abc_popup_background_mtrl_mult = 2131230780;
    public static final int abc_ratingbar_indicator_material = 2131230781;
    public static final int abc_ratingbar_material = 2131230782;
    public static final int abc_ratingbar_small_material = 2131230783;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230784;
    /**
     * The _000 and _005 frames land at 2131230785 and 2131230786, between the _off and _primary
     * entries, because to_pressed sorts after control_off and control sorts before primary.
     */
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230785;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230786;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230787;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230788;
    public static final int abc_seekbar_thumb_material = 2131230789;
    public static final int abc_seekbar_tick_mark_material = 2131230790;
    public static final int abc_seekbar_track_material = 2131230791;
    public static final int abc_spinner_mtrl_am_alpha = 2131230792;
    public static final int abc_spinner_textfield_background_material = 2131230793;
    public static final int abc_switch_thumb_material = 2131230794;
    public static final int abc_switch_track_mtrl_alpha = 2131230795;
    public static final int abc_tab_indicator_material = 2131230796;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230797;
    public static final int abc_text_cursor_material = 2131230798;
    /**
     * Left, middle and right handles each have a dark value one below the light value, six
     * consecutive numbers from 2131230799 through 2131230804.
     */
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230799;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230800;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230801;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230802;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230803;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230804;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230805;
    public static final int abc_textfield_default_mtrl_alpha = 2131230806;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230807;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230808;
    public static final int abc_textfield_search_material = 2131230809;
    /**
     * Last entry of the first run at 2131230810; the next field jumps to 2131230982, leaving a gap
     * of 171 values that no field in this class holds.
     */
    public static final int abc_vector_test = 2131230810;
    public static final int ic_audiotrack_dark = 2131230982;
    public static final int ic_audiotrack_light = 2131230983;
    public static final int ic_dialog_close_dark = 2131231077;
    public static final int ic_dialog_close_light = 2131231078;
    /**
     * Sixteen frames numbered 00 to 15 at 2131231098 through 2131231113. Zero-padded suffixes keep
     * text order equal to frame order, so frame n is 2131231098 plus n, for example frame 10 at
     * 2131231108.
     */
    public static final int ic_group_collapse_00 = 2131231098;
    public static final int ic_group_collapse_01 = 2131231099;
    public static final int ic_group_collapse_02 = 2131231100;
    public static final int ic_group_collapse_03 = 2131231101;
    public static final int ic_group_collapse_04 = 2131231102;
    public static final int ic_group_collapse_05 = 2131231103;
    public static final int ic_group_collapse_06 = 2131231104;
    public static final int ic_group_collapse_07 = 2131231105;
    public static final int ic_group_collapse_08 = 2131231106;
    public static final int ic_group_collapse_09 = 2131231107;
    public static final int ic_group_collapse_10 = 2131231108;
    public static final int ic_group_collapse_11 = 2131231109;
    public static final int ic_group_collapse_12 = 2131231110;
    public static final int ic_group_collapse_13 = 2131231111;
    public static final int ic_group_collapse_14 = 2131231112;
    public static final int ic_group_collapse_15 = 2131231113;
    /**
     * The expand frames follow straight on without a gap, frame n at 2131231114 plus n, so frame
     * 15 ends the run at 2131231129.
     */
    public static final int ic_group_expand_00 = 2131231114;
    public static final int ic_group_expand_01 = 2131231115;
    public static final int ic_group_expand_02 = 2131231116;
    public static final int ic_group_expand_03 = 2131231117;
    public static final int ic_group_expand_04 = 2131231118;
    public static final int ic_group_expand_05 = 2131231119;
    public static final int ic_group_expand_06 = 2131231120;
    public static final int ic_group_expand_07 = 2131231121;
    public static final int ic_group_expand_08 = 2131231122;
    public static final int ic_group_expand_09 = 2131231123;
    public static final int ic_group_expand_10 = 2131231124;
    public static final int ic_group_expand_11 = 2131231125;
    public static final int ic_group_expand_12 = 2131231126;
    public static final int ic_group_expand_13 = 2131231127;
    public static final int ic_group_expand_14 = 2131231128;
    public static final int ic_group_expand_15 = 2131231129;
    /**
     * Pause, play and stop each have a dark value one below the light one, giving six consecutive
     * values from 2131231139 to 2131231144.
     */
    public static final int ic_media_pause_dark = 2131231139;
    public static final int ic_media_pause_light = 2131231140;
    public static final int ic_media_play_dark = 2131231141;
    public static final int ic_media_play_light = 2131231142;
    public static final int ic_media_stop_dark = 2131231143;
    public static final int ic_media_stop_light = 2131231144;
    /**
     * Dark and light frames numbered 00 to 30 are interleaved. Frame n dark is 2131231226 plus 2n
     * and its light twin is one more, so frame 12 dark is 2131231250 and frame 12 light is
     * 2131231251. The 31 frames fill 62 consecutive values ending at 2131231287.
     */
    public static final int ic_mr_button_connected_00_dark = 2131231226;
    public static final int ic_mr_button_connected_00_light = 2131231227;
    public static final int ic_mr_button_connected_01_dark = 2131231228;
    public static final int ic_mr_button_connected_01_light = 2131231229;
    public static final int ic_mr_button_connected_02_dark = 2131231230;
    public static final int ic_mr_button_connected_02_light = 2131231231;
    public static final int ic_mr_button_connected_03_dark = 2131231232;
    public static final int ic_mr_button_connected_03_light = 2131231233;
    public static final int ic_mr_button_connected_04_dark = 2131231234;
    public static final int ic_mr_button_connected_04_light = 2131231235;
    public static final int ic_mr_button_connected_05_dark = 2131231236;
    public static final int ic_mr_button_connected_05_light = 2131231237;
    public static final int ic_mr_button_connected_06_dark = 2131231238;
    public static final int ic_mr_button_connected_06_light = 2131231239;
    public static final int ic_mr_button_connected_07_dark = 2131231240;
    public static final int ic_mr_button_connected_07_light = 2131231241;
    public static final int ic_mr_button_connected_08_dark = 2131231242;
    public static final int ic_mr_button_connected_08_light = 2131231243;
    public static final int ic_mr_button_connected_09_dark = 2131231244;
    public static final int ic_mr_button_connected_09_light = 2131231245;
    public static final int ic_mr_button_connected_10_dark = 2131231246;
    public static final int ic_mr_button_connected_10_light = 2131231247;
    public static final int ic_mr_button_connected_11_dark = 2131231248;
    public static final int ic_mr_button_connected_11_light = 2131231249;
    public static final int ic_mr_button_connected_12_dark = 2131231250;
    public static final int ic_mr_button_connected_12_light = 2131231251;
    public static final int ic_mr_button_connected_13_dark = 2131231252;
    public static final int ic_mr_button_connected_13_light = 2131231253;
    public static final int ic_mr_button_connected_14_dark = 2131231254;
    public static final int ic_mr_button_connected_14_light = 2131231255;
    public static final int ic_mr_button_connected_15_dark = 2131231256;
    public static final int ic_mr_button_connected_15_light = 2131231257;
    public static final int ic_mr_button_connected_16_dark = 2131231258;
    public static final int ic_mr_button_connected_16_light = 2131231259;
    public static final int ic_mr_button_connected_17_dark = 2131231260;
    public static final int ic_mr_button_connected_17_light = 2131231261;
    public static final int ic_mr_button_connected_18_dark = 2131231262;
    public static final int ic_mr_button_connected_18_light = 2131231263;
    public static final int ic_mr_button_connected_19_dark = 2131231264;
    public static final int ic_mr_button_connected_19_light = 2131231265;
    public static final int ic_mr_button_connected_20_dark = 2131231266;
    public static final int ic_mr_button_connected_20_light = 2131231267;
    public static final int ic_mr_button_connected_21_dark = 2131231268;
    public static final int ic_mr_button_connected_21_light = 2131231269;
    public static final int ic_mr_button_connected_22_dark = 2131231270;
    public static final int ic_mr_button_connected_22_light = 2131231271;
    public static final int ic_mr_button_connected_23_dark = 2131231272;
    public static final int ic_mr_button_connected_23_light = 2131231273;
    public static final int ic_mr_button_connected_24_dark = 2131231274;
    public static final int ic_mr_button_connected_24_light = 2131231275;
    public static final int ic_mr_button_connected_25_dark = 2131231276;
    public static final int ic_mr_button_connected_25_light = 2131231277;
    public static final int ic_mr_button_connected_26_dark = 2131231278;
    public static final int ic_mr_button_connected_26_light = 2131231279;
    public static final int ic_mr_button_connected_27_dark = 2131231280;
    public static final int ic_mr_button_connected_27_light = 2131231281;
    public static final int ic_mr_button_connected_28_dark = 2131231282;
    public static final int ic_mr_button_connected_28_light = 2131231283;
    public static final int ic_mr_button_connected_29_dark = 2131231284;
    public static final int ic_mr_button_connected_29_light = 2131231285;
    public static final int ic_mr_button_connected_30_dark = 2131231286;
    public static final int ic_mr_button_connected_30_light = 2131231287;
    /**
     * The connecting frames continue with no gap from 2131231288: frame n dark is 2131231288 plus
     * 2n, so frame 30 dark is 2131231348 and frame 30 light is 2131231349.
     */
    public static final int ic_mr_button_connecting_00_dark = 2131231288;
    public static final int ic_mr_button_connecting_00_light = 2131231289;
    public static final int ic_mr_button_connecting_01_dark = 2131231290;
    public static final int ic_mr_button_connecting_01_light = 2131231291;
    public static final int ic_mr_button_connecting_02_dark = 2131231292;
    public static final int ic_mr_button_connecting_02_light = 2131231293;
    public static final int ic_mr_button_connecting_03_dark = 2131231294;
    public static final int ic_mr_button_connecting_03_light = 2131231295;
    public static final int ic_mr_button_connecting_04_dark = 2131231296;
    public static final int ic_mr_button_connecting_04_light = 2131231297;
    public static final int ic_mr_button_connecting_05_dark = 2131231298;
    public static final int ic_mr_button_connecting_05_light = 2131231299;
    public static final int ic_mr_button_connecting_06_dark = 2131231300;
    public static final int ic_mr_button_connecting_06_light = 2131231301;
    public static final int ic_mr_button_connecting_07_dark = 2131231302;
    public static final int ic_mr_button_connecting_07_light = 2131231303;
    public static final int ic_mr_button_connecting_08_dark = 2131231304;
    public static final int ic_mr_button_connecting_08_light = 2131231305;
    public static final int ic_mr_button_connecting_09_dark = 2131231306;
    public static final int ic_mr_button_connecting_09_light = 2131231307;
    public static final int ic_mr_button_connecting_10_dark = 2131231308;
    public static final int ic_mr_button_connecting_10_light = 2131231309;
    public static final int ic_mr_button_connecting_11_dark = 2131231310;
    public static final int ic_mr_button_connecting_11_light = 2131231311;
    public static final int ic_mr_button_connecting_12_dark = 2131231312;
    public static final int ic_mr_button_connecting_12_light = 2131231313;
    public static final int ic_mr_button_connecting_13_dark = 2131231314;
    public static final int ic_mr_button_connecting_13_light = 2131231315;
    public static final int ic_mr_button_connecting_14_dark = 2131231316;
    public static final int ic_mr_button_connecting_14_light = 2131231317;
    public static final int ic_mr_button_connecting_15_dark = 2131231318;
    public static final int ic_mr_button_connecting_15_light = 2131231319;
    public static final int ic_mr_button_connecting_16_dark = 2131231320;
    public static final int ic_mr_button_connecting_16_light = 2131231321;
    public static final int ic_mr_button_connecting_17_dark = 2131231322;
    public static final int ic_mr_button_connecting_17_light = 2131231323;
    public static final int ic_mr_button_connecting_18_dark = 2131231324;
    public static final int ic_mr_button_connecting_18_light = 2131231325;
    public static final int ic_mr_button_connecting_19_dark = 2131231326;
    public static final int ic_mr_button_connecting_19_light = 2131231327;
    public static final int ic_mr_button_connecting_20_dark = 2131231328;
    public static final int ic_mr_button_connecting_20_light = 2131231329;
    public static final int ic_mr_button_connecting_21_dark = 2131231330;
    public static final int ic_mr_button_connecting_21_light = 2131231331;
    public static final int ic_mr_button_connecting_22_dark = 2131231332;
    public static final int ic_mr_button_connecting_22_light = 2131231333;
    public static final int ic_mr_button_connecting_23_dark = 2131231334;
    public static final int ic_mr_button_connecting_23_light = 2131231335;
    public static final int ic_mr_button_connecting_24_dark = 2131231336;
    public static final int ic_mr_button_connecting_24_light = 2131231337;
    public static final int ic_mr_button_connecting_25_dark = 2131231338;
    public static final int ic_mr_button_connecting_25_light = 2131231339;
    public static final int ic_mr_button_connecting_26_dark = 2131231340;
    public static final int ic_mr_button_connecting_26_light = 2131231341;
    public static final int ic_mr_button_connecting_27_dark = 2131231342;
    public static final int ic_mr_button_connecting_27_light = 2131231343;
    public static final int ic_mr_button_connecting_28_dark = 2131231344;
    public static final int ic_mr_button_connecting_28_light = 2131231345;
    public static final int ic_mr_button_connecting_29_dark = 2131231346;
    public static final int ic_mr_button_connecting_29_light = 2131231347;
    public static final int ic_mr_button_connecting_30_dark = 2131231348;
    public static final int ic_mr_button_connecting_30_light = 2131231349;
    /**
     * The disabled and disconnected states keep the dark-then-light pairing at 2131231350 to
     * 2131231353.
     */
    public static final int ic_mr_button_disabled_dark = 2131231350;
    public static final int ic_mr_button_disabled_light = 2131231351;
    public static final int ic_mr_button_disconnected_dark = 2131231352;
    public static final int ic_mr_button_disconnected_light = 2131231353;
    /**
     * Unlike its neighbours, this name has no dark or light variant, so it takes the single value
     * 2131231354.
     */
    public static final int ic_mr_button_grey = 2131231354;
    /**
     * Sorting by full name splits the speaker pair: speaker_dark is 2131231404 but speaker_light
     * is 2131231407, because both speaker_group entries sort between them. Adding one to
     * speaker_dark here gives speaker_group_dark, not speaker_light.
     */
    public static final int ic_vol_type_speaker_dark = 2131231404;
    public static final int ic_vol_type_speaker_group_dark = 2131231405;
    public static final int ic_vol_type_speaker_group_light = 2131231406;
    public static final int ic_vol_type_speaker_light = 2131231407;
    /**
     * The tv pair is back to the usual spacing, dark at 2131231408 and light one above.
     */
    public static final int ic_vol_type_tv_dark = 2131231408;
    public static final int ic_vol_type_tv_light = 2131231409;
    /**
     * These mr_ names form a run from 2131231425 to 2131231444 with no holes once the two blank
     * finals below are counted. Their static-block values, 2131231435 and 2131231436, fill the
     * slots between 2131231434 and 2131231437.
     */
    public static final int mr_button_connected_dark = 2131231425;
    public static final int mr_button_connected_light = 2131231426;
    public static final int mr_button_connecting_dark = 2131231427;
    public static final int mr_button_connecting_light = 2131231428;
    public static final int mr_button_dark = 2131231429;
    public static final int mr_button_light = 2131231430;
    public static final int mr_dialog_close_dark = 2131231431;
    public static final int mr_dialog_close_light = 2131231432;
    public static final int mr_dialog_material_background_dark = 2131231433;
    public static final int mr_dialog_material_background_light = 2131231434;
    /**
     * Blank final with no initializer; the static block must assign it exactly once or the class
     * does not compile. Because it is not initialized with a constant expression, it is not a
     * constant variable. Other classes read it from this class at run time instead of having
     * 2131231435 copied into their own code, and it cannot serve as a switch case label or an
     * annotation value.
     */
    public static final int mr_group_collapse;
    /**
     * Same blank-final treatment as the field above, set to 2131231436 in the static block, so the
     * same limits on switch labels and annotation values apply.
     */
    public static final int mr_group_expand;
    /**
     * Pause, play and stop keep the dark-then-light pairing, six consecutive values from
     * 2131231437 to 2131231442.
     */
    public static final int mr_media_pause_dark = 2131231437;
    public static final int mr_media_pause_light = 2131231438;
    public static final int mr_media_play_dark = 2131231439;
    public static final int mr_media_play_light = 2131231440;
    public static final int mr_media_stop_dark = 2131231441;
    public static final int mr_media_stop_light = 2131231442;
    /**
     * Last of the mr_ run at 2131231444; the notification entries start at 2131231448, leaving
     * three values that no field here holds.
     */
    public static final int mr_vol_type_audiotrack_dark = 2131231443;
    public static final int mr_vol_type_audiotrack_light = 2131231444;
    /**
     * Twelve consecutive values from 2131231448 to 2131231459 with no dark or light pairing. Each
     * name is one above the name that sorts before it, so notify_panel_notification_icon_bg,
     * sorting after every notification_ name, is the largest of the twelve.
     */
    public static final int notification_action_background = 2131231448;
    public static final int notification_bg = 2131231449;
    public static final int notification_bg_low = 2131231450;
    public static final int notification_bg_low_normal = 2131231451;
    public static final int notification_bg_low_pressed = 2131231452;
    public static final int notification_bg_normal = 2131231453;
    public static final int notification_bg_normal_pressed = 2131231454;
    public static final int notification_icon_background = 2131231455;
    public static final int notification_template_icon_bg = 2131231456;
    public static final int notification_template_icon_low_bg = 2131231457;
    public static final int notification_tile_bg = 2131231458;
    public static final int notify_panel_notification_icon_bg = 2131231459;
    /**
     * Final pair after a gap of 167 values, 2131231460 to 2131231626. Dark is one below light, and
     * 2131231628 is the largest value in the class.
     */
    public static final int tooltip_frame_dark = 2131231627;
    public static final int tooltip_frame_light = 2131231628;

    static {
        // Runs once, when the class initializes; the fields with constant initializers already
        // hold their values by then. Each blank final must be assigned exactly once, so a second
        // assignment or a deleted one stops the class from compiling.
        mr_group_collapse = 2131231435;
        // Keeps the numbering unbroken: 2131231436 is one above mr_group_collapse and one below
        // mr_media_pause_dark at 2131231437.
        mr_group_expand = 2131231436;
    }
}

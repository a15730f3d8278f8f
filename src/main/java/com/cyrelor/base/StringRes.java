/*
 * Gives names to int string-resource identifiers as public static final fields, for code such as
 * the player fragment's page-load error toast, which passes one to an Android call that takes a
 * resource id. Most fields are initialized with constant expressions. The rest are blank finals
 * that the static initializer fills when the class loads. Values rise strictly in declaration
 * order with occasional gaps, so no two fields share a value.
 */
package com.cyrelor.base;

/**
 * String resource identifiers.
 */
public final class StringRes {
  /**
   * The opening run goes up by exactly one per line, from 2131820544 here to 2131820582 at
   * abc_toolbar_collapse_description. Within that stretch each value is its predecessor plus one.
   */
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
  /**
   * A blank final with no initializer: the static block assigns it 2131820583, which fits between
   * its neighbours 2131820582 and 2131820584. Because the value comes from an initializer block
   * rather than a constant expression, Java does not treat it as a compile-time constant. Other
   * classes read the field at run time instead of inlining the number, and it cannot serve as a
   * switch case label or an annotation value.
   */
  public static final int about;
  public static final int about_acknowledgements = 2131820584;
  /**
   * Also a blank final, set to 2131820585 in the static block. Its value can only be changed
   * there: adding an initializer here as well would be a second assignment and would not compile.
   */
  public static final int about_build;
  public static final int about_feedback = 2131820586;
  public static final int about_privacy_policy = 2131820587;
  /**
   * A blank final whose value, 2131820588, is assigned in the static block and lies between
   * about_privacy_policy and about_tos.
   */
  public static final int about_rate;
  public static final int about_tos = 2131820589;
  /**
   * A blank final set to 2131820590 in the static block, one below account_label's 2131820591.
   */
  public static final int about_version;
  public static final int account_label = 2131820591;
  /**
   * A blank final set to 2131820592 in the static block, so it sits between account_label at
   * 2131820591 and action_about at 2131820593.
   */
  public static final int acknowledgements;
  public static final int action_about = 2131820593;
  public static final int action_done = 2131820594;
  public static final int action_dump_alloc_info = 2131820595;
  public static final int action_edit = 2131820596;
  public static final int action_search = 2131820597;
  public static final int action_share = 2131820598;
  public static final int action_show_fps = 2131820599;
  public static final int action_show_page_info = 2131820600;
  public static final int action_sign_in = 2131820601;
  public static final int action_sign_out = 2131820602;
  public static final int action_switch_line = 2131820603;
  public static final int action_switch_size = 2131820604;
  /**
   * This is the first gap: action_switch_size is 2131820604 and this entry is 2131820606.
   * Neighbouring names therefore cannot be assumed to differ by one.
   */
  public static final int app_name = 2131820606;
  public static final int appbar_scrolling_view_behavior = 2131820607;
  public static final int bottom_sheet_behavior = 2131820609;
  public static final int bundle_owned_message = 2131820610;
  public static final int bundle_owned_title = 2131820611;
  /**
   * A wider gap: bundle_owned_title is 2131820611 and this is 2131820617, a step of six.
   */
  public static final int button_purchase = 2131820617;
  /**
   * A blank final set to 2131820618 in the static block, directly after button_purchase's
   * 2131820617.
   */
  public static final int cancel;
  public static final int character_counter_content_description = 2131820619;
  public static final int character_counter_pattern = 2131820620;
  public static final int close_user_menu_content_description = 2131820621;
  public static final int common_google_play_services_enable_button = 2131820623;
  public static final int common_google_play_services_enable_text = 2131820624;
  public static final int common_google_play_services_enable_title = 2131820625;
  public static final int common_google_play_services_install_button = 2131820626;
  public static final int common_google_play_services_install_text = 2131820627;
  public static final int common_google_play_services_install_title = 2131820628;
  public static final int common_google_play_services_notification_ticker = 2131820629;
  public static final int common_google_play_services_unknown_issue = 2131820630;
  public static final int common_google_play_services_unsupported_text = 2131820631;
  public static final int common_google_play_services_update_button = 2131820632;
  public static final int common_google_play_services_update_text = 2131820633;
  public static final int common_google_play_services_update_title = 2131820634;
  public static final int common_google_play_services_updating_text = 2131820635;
  public static final int common_google_play_services_wear_update_text = 2131820636;
  public static final int common_open_on_phone = 2131820637;
  public static final int common_signin_button_text = 2131820638;
  public static final int common_signin_button_text_long = 2131820639;
  public static final int cover_description = 2131820640;
  public static final int cover_placeholder_description = 2131820641;
  public static final int dialog_negative = 2131820643;
  public static final int dialog_positive = 2131820644;
  public static final int dismiss_button_label = 2131820645;
  /**
   * A blank final given 2131820646 by the static block, between dismiss_button_label (2131820645)
   * and drawer_close (2131820647).
   */
  public static final int download;
  public static final int drawer_close = 2131820647;
  public static final int drawer_development = 2131820648;
  public static final int drawer_my_books = 2131820649;
  public static final int drawer_open = 2131820650;
  public static final int drawer_settings = 2131820651;
  public static final int drawer_store = 2131820652;
  public static final int drawer_subscription = 2131820653;
  public static final int edit_description = 2131820654;
  public static final int emails_do_not_match = 2131820655;
  public static final int empty = 2131820656;
  public static final int end_page_arrow_description = 2131820657;
  public static final int end_page_title_next = 2131820658;
  public static final int end_page_title_related = 2131820659;
  public static final int error_billing_default = 2131820660;
  /**
   * This and the next entry are blank finals set in the static block, to 2131820661 and
   * 2131820662. They fill the run between error_billing_default (2131820660) and error_iab
   * (2131820663).
   */
  public static final int error_billing_unavailable;
  public static final int error_download;
  public static final int error_iab = 2131820663;
  public static final int error_network = 2131820664;
  public static final int error_network_go_to_books_button = 2131820665;
  public static final int error_network_storefront = 2131820666;
  public static final int error_no_skus = 2131820667;
  /**
   * A blank final set to 2131820668 in the static block. ScrubberPlayerFragment passes it to
   * Toast.makeText when a work has no download status. Since it is not a compile-time constant,
   * that class reads the value when the code runs.
   */
  public static final int error_page_load;
  public static final int error_purchase = 2131820669;
  public static final int error_share = 2131820670;
  public static final int error_signin = 2131820671;
  public static final int error_subscription = 2131820672;
  public static final int expand_button_title = 2131820673;
  public static final int fab_transformation_scrim_behavior = 2131820674;
  public static final int fab_transformation_sheet_behavior = 2131820675;
  public static final int feature_item_description = 2131820676;
  public static final int feature_motion = 2131820677;
  public static final int feature_pano = 2131820678;
  public static final int feature_parallax = 2131820679;
  public static final int feature_sound = 2131820680;
  public static final int feature_spread = 2131820681;
  /**
   * The step here is three: feature_spread is 2131820681 and this is 2131820684. The next entry
   * jumps another three, to 2131820687.
   */
  public static final int filter_on_device_description = 2131820684;
  public static final int filter_show_owned_description = 2131820687;
  public static final int google_play_subscriptions = 2131820689;
  public static final int hide_bottom_view_on_scroll_behavior = 2131820692;
  public static final int home_title = 2131820693;
  /**
   * A blank final set to 2131820694 in the static block, one above home_title and one below
   * in_cloud_label.
   */
  public static final int iab_error;
  public static final int in_cloud_label = 2131820695;
  /**
   * This and loading are blank finals assigned 2131820697 and 2131820698 in the static block.
   * There is a gap of two after in_cloud_label's 2131820695.
   */
  public static final int label_owned;
  public static final int loading;
  public static final int manage_subscription_label = 2131820699;
  public static final int manage_subscription_message = 2131820700;
  public static final int motion_book_publisher_description = 2131820701;
  public static final int mtrl_chip_close_icon_content_description = 2131820702;
  public static final int my_books_title = 2131820703;
  public static final int name_is_empty = 2131820704;
  public static final int next_arrow_description = 2131820705;
  public static final int no_permission_message = 2131820706;
  public static final int no_permission_title = 2131820707;
  /**
   * The four notif_ entries from here are blank finals assigned 2131820708 to 2131820711 in the
   * static block. They fill the consecutive run that ends before notif_settings_icon at
   * 2131820712.
   */
  public static final int notif_continue_series;
  public static final int notif_continue_series_no_sub;
  public static final int notif_download_complete;
  public static final int notif_finish_work;
  public static final int notif_settings_icon = 2131820712;
  public static final int ok_label = 2131820713;
  public static final int on_device_label = 2131820714;
  public static final int onboarding_button = 2131820715;
  public static final int onboarding_button_done = 2131820716;
  public static final int onboarding_button_login = 2131820717;
  public static final int onboarding_description = 2131820718;
  public static final int onboarding_description_login = 2131820719;
  public static final int onboarding_description_my_books = 2131820720;
  public static final int onboarding_description_welcome = 2131820721;
  public static final int onboarding_skip = 2131820722;
  public static final int onboarding_title = 2131820723;
  public static final int onboarding_title_login = 2131820724;
  public static final int onboarding_title_my_books = 2131820725;
  public static final int onboarding_title_welcome = 2131820726;
  public static final int open_user_menu_content_description = 2131820727;
  public static final int other = 2131820728;
  public static final int page_turn_description = 2131820729;
  public static final int password_toggle_content_description = 2131820730;
  public static final int passwords_do_not_match = 2131820731;
  public static final int path_password_eye = 2131820732;
  public static final int path_password_eye_mask_strike_through = 2131820733;
  public static final int path_password_eye_mask_visible = 2131820734;
  public static final int path_password_strike_through = 2131820735;
  /**
   * A blank final set to 2131820736 in the static block, between path_password_strike_through
   * (2131820735) and pref_create_account_button_label (2131820737).
   */
  public static final int phone_size;
  public static final int pref_create_account_button_label = 2131820737;
  public static final int pref_create_signin_button_label = 2131820738;
  public static final int pref_create_signup_button_label = 2131820739;
  public static final int pref_description_notifications_all = 2131820740;
  public static final int pref_description_notifications_continue = 2131820741;
  public static final int pref_description_notifications_download = 2131820742;
  public static final int pref_description_notifications_onboarding = 2131820743;
  public static final int pref_description_notifications_remote = 2131820744;
  public static final int pref_description_notifications_sound = 2131820745;
  public static final int pref_description_notifications_vibration = 2131820746;
  public static final int pref_description_sound = 2131820747;
  public static final int pref_email_again_label = 2131820748;
  public static final int pref_email_hint = 2131820749;
  public static final int pref_email_label = 2131820750;
  public static final int pref_enter_a_password = 2131820751;
  public static final int pref_enter_email = 2131820752;
  public static final int pref_enter_valid_email = 2131820753;
  public static final int pref_header_general = 2131820754;
  public static final int pref_header_notifications = 2131820755;
  public static final int pref_i_have_an_account_label = 2131820756;
  public static final int pref_i_need_to_sign_up_label = 2131820757;
  public static final int pref_invalid_email = 2131820758;
  public static final int pref_invalid_password = 2131820759;
  public static final int pref_label_i_forgot = 2131820760;
  public static final int pref_label_i_need = 2131820761;
  public static final int pref_label_or = 2131820762;
  public static final int pref_password_again_label = 2131820763;
  public static final int pref_password_hint = 2131820764;
  public static final int pref_password_label = 2131820765;
  public static final int pref_password_reset = 2131820766;
  public static final int pref_send_reset_email_label = 2131820767;
  public static final int pref_signin_screen_title = 2131820768;
  public static final int pref_signup_screen_title = 2131820769;
  public static final int pref_title_notifications_all = 2131820770;
  public static final int pref_title_notifications_continue = 2131820771;
  public static final int pref_title_notifications_download = 2131820772;
  public static final int pref_title_notifications_onboarding = 2131820773;
  public static final int pref_title_notifications_remote = 2131820774;
  public static final int pref_title_notifications_sound = 2131820775;
  public static final int pref_title_notifications_vibration = 2131820776;
  public static final int pref_title_sound = 2131820777;
  public static final int pref_unknown_error = 2131820778;
  public static final int pref_user_name_hint = 2131820779;
  public static final int pref_user_name_label = 2131820780;
  /**
   * A blank final given 2131820781 by the static block, right after pref_user_name_label at
   * 2131820780.
   */
  public static final int preview_image_view_description;
  public static final int progress_complete_description = 2131820782;
  public static final int progress_fast_description = 2131820783;
  public static final int progress_normal_description = 2131820784;
  public static final int rate_us_later = 2131820785;
  public static final int rate_us_message = 2131820786;
  public static final int rate_us_negative = 2131820787;
  public static final int rate_us_positive = 2131820788;
  public static final int rate_us_title = 2131820789;
  /**
   * A blank final set to 2131820790 in the static block, between rate_us_title (2131820789) and
   * read_less_content_description (2131820791).
   */
  public static final int read;
  public static final int read_less_content_description = 2131820791;
  public static final int read_more_content_description = 2131820792;
  public static final int reading_hint_text = 2131820793;
  public static final int remove = 2131820794;
  public static final int remove_button_label = 2131820795;
  /**
   * The five entries from restore through scrubber_item_page_description are blank finals. The
   * static block assigns them the consecutive values 2131820796 to 2131820800, and
   * search_menu_title then skips to 2131820802.
   */
  public static final int restore;
  public static final int resume;
  public static final int script_size;
  public static final int scrubber_item_cover_description;
  public static final int scrubber_item_page_description;
  public static final int search_menu_title = 2131820802;
  public static final int series_episodes = 2131820803;
  public static final int series_expand_less = 2131820804;
  public static final int series_expand_more = 2131820805;
  public static final int series_unavailable_default = 2131820806;
  public static final int series_unavailable_geo = 2131820807;
  public static final int settings_title = 2131820808;
  public static final int share_filename = 2131820809;
  public static final int share_flag_prompt = 2131820810;
  public static final int share_href = 2131820811;
  public static final int share_intro_choose_title = 2131820812;
  public static final int share_intro_subject = 2131820813;
  public static final int share_intro_text = 2131820814;
  public static final int share_subject = 2131820815;
  public static final int share_text = 2131820816;
  public static final int show_grid_content_description = 2131820817;
  public static final int show_list_content_description = 2131820818;
  /**
   * A six-step gap: show_list_content_description is 2131820818 and this is 2131820824. Gaps of
   * two follow through the sort_by entries.
   */
  public static final int sign_up = 2131820824;
  public static final int sign_up_later = 2131820826;
  public static final int sign_up_message = 2131820827;
  public static final int sign_up_negative = 2131820828;
  public static final int sign_up_positive = 2131820829;
  public static final int sign_up_title = 2131820830;
  public static final int sign_up_verify_body = 2131820831;
  public static final int sign_up_verify_title = 2131820832;
  public static final int signin_success = 2131820833;
  public static final int skip = 2131820835;
  public static final int sort_by_a_to_z_description = 2131820837;
  public static final int sort_by_release_new_first_description = 2131820840;
  public static final int sort_by_release_old_first_description = 2131820842;
  public static final int sort_by_z_to_a_description = 2131820844;
  public static final int spinner_description = 2131820846;
  public static final int status_bar_notification_info_overflow = 2131820847;
  public static final int subscription_message_text = 2131820849;
  public static final int subscriptions_label = 2131820850;
  public static final int subscriptions_title = 2131820851;
  public static final int summary_collapsed_preference_list = 2131820852;
  public static final int tablet_and_tv_size = 2131820853;
  public static final int title_activity_my_books = 2131820854;
  public static final int title_activity_settings = 2131820855;
  /**
   * A blank final set to 2131820856 in the static block, between tablet-and-title entries ending
   * at 2131820855 and update_available_message at 2131820857.
   */
  public static final int unavailable;
  public static final int update_available_message = 2131820857;
  public static final int update_available_title = 2131820858;
  public static final int update_required_message = 2131820859;
  public static final int update_required_title = 2131820860;
  /**
   * A blank final given 2131820861 by the static block, one below user_not_logged_in.
   */
  public static final int url_scheme;
  public static final int user_not_logged_in = 2131820862;
  public static final int v7_preference_off = 2131820863;
  public static final int v7_preference_on = 2131820864;
  public static final int work_read_less = 2131820867;
  public static final int work_read_more = 2131820868;
  public static final int work_section_details = 2131820869;
  public static final int work_section_pages = 2131820870;
  public static final int work_section_preview = 2131820871;
  public static final int work_section_publisher = 2131820872;
  public static final int work_section_related = 2131820873;
  public static final int work_section_release_date = 2131820874;
  public static final int work_section_series = 2131820875;
  public static final int work_section_size = 2131820876;
  /**
   * The four work_update_ entries from here are blank finals. The static block assigns them
   * 2131820877 to 2131820880, after work_section_size's 2131820876.
   */
  public static final int work_update_available_message;
  public static final int work_update_available_title;
  public static final int work_update_read;
  public static final int work_update_update;
  public static final int zoom_indicator_description = 2131820882;
  /**
   * The highest value in the class, 2131820883. Any new entry placed after it in this ascending
   * order would need a larger number to keep the sequence rising.
   */
  public static final int zoomed_in = 2131820883;

  static {
    // The static initializer runs once, when the class is initialized, before any of these fields
    // can be read. Each blank final declared above must be assigned exactly once here, or the
    // class does not compile. Because every line targets a different field, the order of the
    // assignments has no effect on the result.
    about = 2131820583;
    about_build = 2131820585;
    about_rate = 2131820588;
    about_version = 2131820590;
    acknowledgements = 2131820592;
    cancel = 2131820618;
    download = 2131820646;
    error_billing_unavailable = 2131820661;
    error_download = 2131820662;
    error_page_load = 2131820668;
    iab_error = 2131820694;
    label_owned = 2131820697;
    loading = 2131820698;
    notif_continue_series = 2131820708;
    notif_continue_series_no_sub = 2131820709;
    notif_download_complete = 2131820710;
    notif_finish_work = 2131820711;
    phone_size = 2131820736;
    preview_image_view_description = 2131820781;
    read = 2131820790;
    restore = 2131820796;
    resume = 2131820797;
    script_size = 2131820798;
    scrubber_item_cover_description = 2131820799;
    scrubber_item_page_description = 2131820800;
    unavailable = 2131820856;
    url_scheme = 2131820861;
    work_update_available_message = 2131820877;
    work_update_available_title = 2131820878;
    work_update_read = 2131820879;
    // This is the last of the blank-final assignments. It closes the run of work_update_ values
    // that ends just below zoom_indicator_description's 2131820882.
    work_update_update = 2131820880;
  }
}

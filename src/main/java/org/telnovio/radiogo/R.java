package org.telnovio.radiogo;

public final class R {
  private R() {}

  public static final class color {
    public static int background = 2131099677;
    public static int error = 2131099772;
    public static int ic_launcher_background = 2131099779;
    public static int on_primary = 2131100641;
    public static int on_primary_container = 2131100642;
    public static int on_secondary = 2131100643;
    public static int on_secondary_container = 2131100644;
    public static int on_surface = 2131100645;
    public static int on_surface_variant = 2131100646;
    public static int outline = 2131100647;
    public static int outline_variant = 2131100648;
    public static int primary = 2131100649;
    public static int primary_container = 2131100650;
    public static int secondary = 2131100661;
    public static int secondary_container = 2131100662;
    public static int surface = 2131100667;
    public static int surface_container = 2131100668;
    public static int surface_container_high = 2131100669;

    private color() {}
  }

  public static final class drawable {
    public static int artwork = 2131230839;
    public static int ic_add = 2131230932;
    public static int ic_alarm = 2131230933;
    public static int ic_arrow_back = 2131230934;
    public static int ic_browse = 2131230938;
    public static int ic_campaign = 2131230945;
    public static int ic_chevron_right = 2131230947;
    public static int ic_equalizer = 2131230952;
    public static int ic_favorite = 2131230955;
    public static int ic_favorite_border = 2131230956;
    public static int ic_flag = 2131230957;
    public static int ic_history = 2131230990;
    public static int ic_launcher_foreground = 2131230992;
    public static int ic_launcher_monochrome = 2131230993;
    public static int ic_link = 2131230994;
    public static int ic_mic = 2131231004;
    public static int ic_notification = 2131231141;
    public static int ic_place = 2131231142;
    public static int ic_play = 2131231143;
    public static int ic_record = 2131231144;
    public static int ic_search = 2131231145;
    public static int ic_settings = 2131231147;
    public static int ic_share = 2131231148;
    public static int ic_skip_next = 2131231149;
    public static int ic_skip_previous = 2131231150;
    public static int ic_stop = 2131231151;
    public static int ic_sync = 2131231152;
    public static int ic_timer = 2131231153;
    public static int ic_volume_down = 2131231163;
    public static int ic_volume_up = 2131231164;
    public static int ic_weather = 2131231165;
    public static int logo = 2131231166;

    private drawable() {}
  }

  public static final class id {
    public static int action_cast = 2131296316;
    public static int action_voice = 2131296327;
    public static int content = 2131296438;
    public static int empty = 2131296492;
    public static int end_icon = 2131296495;
    public static int help_body = 2131296534;
    public static int icon = 2131296545;
    public static int list = 2131296576;
    public static int mini_open = 2131296618;
    public static int mini_play = 2131296619;
    public static int mini_player = 2131296620;
    public static int mini_status = 2131296621;
    public static int mini_title = 2131296622;
    public static int np_detail = 2131296739;
    public static int np_favorite = 2131296740;
    public static int np_name = 2131296741;
    public static int np_next = 2131296742;
    public static int np_play = 2131296743;
    public static int np_previous = 2131296744;
    public static int np_record = 2131296745;
    public static int np_report = 2131296746;
    public static int np_share = 2131296747;
    public static int np_sleep = 2131296748;
    public static int np_status = 2131296749;
    public static int np_volume = 2131296750;
    public static int results = 2131296800;
    public static int root = 2131296807;
    public static int search_box = 2131296823;
    public static int search_count = 2131296826;
    public static int search_text = 2131296832;
    public static int subtitle = 2131296881;
    public static int tab_browse = 2131296886;
    public static int tab_favorites = 2131296887;
    public static int tab_search = 2131296889;
    public static int tab_settings = 2131296890;
    public static int tabs = 2131296891;
    public static int title = 2131296926;
    public static int toggle = 2131296930;
    public static int toolbar = 2131296931;

    private id() {}
  }

  public static final class layout {
    public static int activity_help = 2131492892;
    public static int activity_main = 2131492893;
    public static int activity_now_playing = 2131492894;
    public static int fragment_list = 2131492917;
    public static int fragment_search = 2131492918;
    public static int item_row = 2131492921;

    private layout() {}
  }

  public static final class menu {
    public static int actions = 2131623936;
    public static int tabs = 2131623937;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_round = 2131689473;

    private mipmap() {}
  }

  public static final class string {
    public static int add_by_link = 2131820571;
    public static int add_to_favorites = 2131820572;
    public static int app_name = 2131820576;
    public static int back = 2131820578;
    public static int by_country = 2131820590;
    public static int cast = 2131820598;
    public static int clear_history = 2131820647;
    public static int how_to_use = 2131820705;
    public static int loading_list = 2131820711;
    public static int more_options = 2131820834;
    public static int move_down = 2131820835;
    public static int move_up = 2131820836;
    public static int next_favorite = 2131820950;
    public static int no_list = 2131820951;
    public static int notification_channel = 2131820953;
    public static int now_playing = 2131820954;
    public static int open_now_playing = 2131820955;
    public static int play = 2131820961;
    public static int previous_favorite = 2131820962;
    public static int recently_played = 2131820965;
    public static int record = 2131820966;
    public static int remove_from_favorites = 2131820967;
    public static int report_station = 2131820968;
    public static int search_hint = 2131820969;
    public static int share_link = 2131820975;
    public static int sleep_timer = 2131820978;
    public static int stop = 2131820984;
    public static int stop_recording = 2131820985;
    public static int tab_browse = 2131820988;
    public static int tab_favorites = 2131820989;
    public static int tab_search = 2131820990;
    public static int tab_settings = 2131820991;
    public static int voice_command = 2131820995;
    public static int volume = 2131820996;

    private string() {}
  }

  public static final class style {
    public static int Theme_RadioGo = 2131886961;

    private style() {}
  }
}

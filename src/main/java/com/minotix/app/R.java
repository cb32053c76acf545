package com.minotix.app;

public final class R {
  private R() {}

  public static final class color {
    public static int background = 2131034141;

    public static int divider = 2131034202;

    public static int error = 2131034203;

    public static int on_primary = 2131034863;

    public static int on_surface = 2131034864;

    public static int primary = 2131034865;

    public static int primary_variant = 2131034874;

    public static int secondary = 2131034877;

    public static int secondary_variant = 2131034882;

    public static int success = 2131034883;

    public static int surface = 2131034884;

    public static int text_secondary = 2131034891;

    public static int warning = 2131034894;

    private color() {}
  }

  public static final class drawable {
    public static int bg_input = 2131165305;

    public static int ic_launcher = 2131165329;

    public static int ic_sync = 2131165338;

    private drawable() {}
  }

  public static final class id {
    public static int brandSection = 2131230818;

    public static int btnCreate = 2131230819;

    public static int dateRow = 2131230859;

    public static int descriptionLayout = 2131230867;

    public static int dividerTop = 2131230881;

    public static int ebbCard = 2131230895;

    public static int endTimeRow = 2131230902;

    public static int etDescription = 2131230906;

    public static int etTitle = 2131230907;

    public static int switchEbbinghaus = 2131231156;

    public static int timeRow = 2131231188;

    public static int titleLayout = 2131231191;

    public static int tvAppTitle = 2131231205;

    public static int tvDate = 2131231206;

    public static int tvEndTime = 2131231207;

    public static int tvFooter = 2131231208;

    public static int tvResult = 2131231209;

    public static int tvTime = 2131231210;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class string {
    public static int app_name = 2131623964;

    public static int calendar_account = 2131623972;

    public static int choose_date = 2131623983;

    public static int choose_time = 2131623984;

    public static int create_btn = 2131623986;

    public static int date_label = 2131623987;

    public static int description_label = 2131623988;

    public static int ebb_label = 2131623989;

    public static int end_time_label = 2131623990;

    public static int event_title_prefix = 2131623993;

    public static int fail_msg = 2131623997;

    public static int permission_denied = 2131624106;

    public static int success_msg = 2131624114;

    public static int time_label = 2131624115;

    public static int title_label = 2131624116;

    private string() {}
  }

  public static final class style {
    public static int Theme_MinoTix = 2131690097;

    private style() {}
  }
}

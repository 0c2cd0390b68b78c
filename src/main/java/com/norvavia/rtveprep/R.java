package com.norvavia.rtveprep;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int study_icon_background = 0x7f020006;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_book = 0x7f040000;
    public static int ic_notification = 0x7f040007;
    public static int ic_study_foreground = 0x7f040008;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
    public static int app_short_name = 0x7f090002;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0a0000;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0c0000;
    public static int data_extraction_rules = 0x7f0c0001;
  }
}

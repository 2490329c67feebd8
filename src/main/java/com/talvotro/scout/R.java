package com.talvotro.scout;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int activityBackground = 0x7f06001b;
    public static int colorPrimary = 0x7f060033;
    public static int iconBackground = 0x7f06007b;
    public static int splashscreen_background = 0x7f0603cb;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_icon = 0x7f080077;
    public static int ic_launcher_background = 0x7f080103;
    public static int node_modules_maplibre_maplibrereactnative_lib_module_assets_heading = 0x7f0801ad;
    public static int rn_edit_text_material = 0x7f0801bf;
    public static int splashscreen_logo = 0x7f0801c6;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0049;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_background = 0x7f100001;
    public static int ic_launcher_foreground = 0x7f100002;
    public static int ic_launcher_monochrome = 0x7f100003;
    public static int ic_launcher_round = 0x7f100004;
  }

  public static final class raw {
    private raw() {}

    public static int assets_splashanimation = 0x7f120000;
    public static int keep = 0x7f120002;
    public static int node_modules_expogooglefonts_manrope_200extralight_manrope_200extralight = 0x7f120003;
    public static int node_modules_expogooglefonts_manrope_300light_manrope_300light = 0x7f120004;
    public static int node_modules_expogooglefonts_manrope_400regular_manrope_400regular = 0x7f120005;
    public static int node_modules_expogooglefonts_manrope_500medium_manrope_500medium = 0x7f120006;
    public static int node_modules_expogooglefonts_manrope_600semibold_manrope_600semibold = 0x7f120007;
    public static int node_modules_expogooglefonts_manrope_700bold_manrope_700bold = 0x7f120008;
    public static int node_modules_expogooglefonts_manrope_800extrabold_manrope_800extrabold = 0x7f120009;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f13001d;
    public static int expo_splash_screen_resize_mode = 0x7f1300b3;
    public static int react_native_dev_server_ip = 0x7f130153;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f140287;
  }
}

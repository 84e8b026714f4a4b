package com.raldemex.courier;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f05002d;

    public static int colorPrimaryDark = 0x7f05002e;

    public static int iconBackground = 0x7f050044;

    public static int splashscreen_background = 0x7f050061;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_icon = 0x7f070051;

    public static int assets_lightlogomobile = 0x7f070052;

    public static int ic_launcher_background = 0x7f070078;

    public static int rn_edit_text_material = 0x7f07008d;

    public static int splashscreen_logo = 0x7f07008e;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f090005;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class raw {
    private raw() {}

    public static int order_alert = 0x7f0e0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001d;

    public static int google_maps_api_key = 0x7f0f005c;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f100007;

    public static int ResetEditText = 0x7f1000b6;

    public static int Theme_App_SplashScreen = 0x7f100103;
  }

  public static final class xml {
    private xml() {}

    public static int config = 0x7f120000;
  }
}

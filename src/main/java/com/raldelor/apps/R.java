package com.raldelor.apps;

/**
 * Resource Class
 *
 * This class contains the resource IDs of the application.
 */
@SuppressWarnings("all")
public final class R {

  private R() {
  }

  public static final class attr {
    public static int colorPrimary = 2130771969;
    public static int colorSecondary = 2130771970;

    private attr() {
    }
  }

  public static final class color {
    public static int black = 2130837506;
    public static int colorPrimary = 2130837509;
    public static int colorSecondary = 2130837510;
    public static int logo_bg = 2130837511;
    public static int purple_200 = 2130837514;
    public static int purple_500 = 2130837515;
    public static int purple_700 = 2130837516;
    public static int teal_200 = 2130837517;
    public static int teal_700 = 2130837518;
    public static int white = 2130837521;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 2130968583;
    public static int ic_launcher_foreground = 2130968584;
    public static int launch_logo_foreground = 2130968585;
    public static int smart_deen_islam_logo = 2130968599;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_round = 2131230721;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131296257;
    public static int exit_app = 2131296258;
    public static int stay = 2131296259;
    public static int home_url = 2131296260;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_RaldeLor = 2131361802;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2131492864;
    public static int data_extraction_rules = 2131492865;
    public static int file_paths = 2131492866;

    private xml() {
    }
  }
}

package com.syrilin.socialbeta;

public final class R {
  private R() {}

  public static final class drawable {
    public static int yz_aura_icon = 2130968616;
    public static int yz_icon = 2130968617;
    private drawable() {}
  }

  public static final class raw {
    public static int yz_aura_chime = 2131230721;
    public static int yz_sent = 2131230722;
    private raw() {}
  }

  public static final class string {
    public static int gcm_defaultSenderId = 2131296283;
    public static int google_api_key = 2131296284;
    public static int google_app_id = 2131296285;
    public static int google_crash_reporting_api_key = 2131296286;
    public static int google_storage_bucket = 2131296287;
    public static int project_id = 2131296288;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131361792;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131492864;
    public static int yz_apk_update_paths = 2131492865;
    private xml() {}
  }
}

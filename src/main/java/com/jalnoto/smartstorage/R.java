package com.jalnoto.smartstorage;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int amber = 0x7f05001b;

    public static int amber_light = 0x7f05001c;

    public static int bg = 0x7f050023;

    public static int blue = 0x7f050024;

    public static int blue_light = 0x7f050025;

    public static int green = 0x7f050062;

    public static int green_light = 0x7f050063;

    public static int ink = 0x7f050066;

    public static int line = 0x7f050067;

    public static int muted = 0x7f0502f6;

    public static int red = 0x7f050301;

    public static int white = 0x7f050310;
  }

  public static final class drawable {
    private drawable() {}

    public static int logo = 0x7f070099;
  }

  public static final class font {
    private font() {}

    public static int plex = 0x7f080000;

    public static int plex_bold = 0x7f080001;

    public static int plex_medium = 0x7f080002;

    public static int plex_regular = 0x7f080003;

    public static int plex_semibold = 0x7f080004;
  }

  public static final class id {
    private id() {}

    public static int btnAddOther = 0x7f090058;

    public static int btnAddWa = 0x7f090059;

    public static int btnFree = 0x7f09005a;

    public static int btnScan = 0x7f09005b;

    public static int btnSyncNow = 0x7f09005c;

    public static int d30 = 0x7f09007c;

    public static int d7 = 0x7f09007d;

    public static int d90 = 0x7f09007e;

    public static int foldersEmpty = 0x7f0900b5;

    public static int foldersList = 0x7f0900b6;

    public static int freeCalc = 0x7f0900b9;

    public static int freeDays = 0x7f0900ba;

    public static int pcStatus = 0x7f090145;

    public static int swCharging = 0x7f090190;

    public static int swWifi = 0x7f090191;

    public static int syncLast = 0x7f090192;

    public static int syncProgress = 0x7f090193;

    public static int syncStats = 0x7f090194;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
  }

  public static final class string {
    private string() {}

    public static int add_other = 0x7f11001b;

    public static int add_whatsapp = 0x7f11001c;

    public static int app_instagram = 0x7f11001e;

    public static int app_name = 0x7f11001f;

    public static int app_other = 0x7f110020;

    public static int app_telegram = 0x7f110021;

    public static int app_whatsapp = 0x7f110023;

    public static int bad_qr = 0x7f110025;

    public static int by = 0x7f11002c;

    public static int cancel = 0x7f110034;

    public static int charging_only = 0x7f110038;

    public static int days_30 = 0x7f11003a;

    public static int days_7 = 0x7f11003b;

    public static int days_90 = 0x7f11003c;

    public static int delete = 0x7f11003e;

    public static int folders_none = 0x7f110044;

    public static int folders_title = 0x7f110045;

    public static int free_btn = 0x7f110046;

    public static int free_calc = 0x7f110047;

    public static int free_confirm = 0x7f110048;

    public static int free_desc = 0x7f110049;

    public static int free_done = 0x7f11004a;

    public static int free_title = 0x7f11004b;

    public static int notif_channel = 0x7f1100bc;

    public static int notif_done_channel = 0x7f1100bd;

    public static int notif_done_text = 0x7f1100be;

    public static int notif_done_title = 0x7f1100bf;

    public static int notif_sync = 0x7f1100c0;

    public static int pc_none = 0x7f1100c6;

    public static int pc_offline = 0x7f1100c7;

    public static int pc_ok = 0x7f1100c8;

    public static int pc_title = 0x7f1100c9;

    public static int pick_app = 0x7f1100ca;

    public static int remove = 0x7f1100cb;

    public static int scan = 0x7f1100cc;

    public static int scan_prompt = 0x7f1100cd;

    public static int share_chat_done = 0x7f1100d2;

    public static int share_label = 0x7f1100d3;

    public static int share_nothing = 0x7f1100d4;

    public static int share_progress = 0x7f1100d5;

    public static int share_sending = 0x7f1100d6;

    public static int sync_auto = 0x7f1100da;

    public static int sync_done = 0x7f1100db;

    public static int sync_failed = 0x7f1100dc;

    public static int sync_last = 0x7f1100dd;

    public static int sync_never = 0x7f1100de;

    public static int sync_now = 0x7f1100df;

    public static int sync_running = 0x7f1100e0;

    public static int sync_stats = 0x7f1100e1;

    public static int sync_title = 0x7f1100e2;

    public static int tagline = 0x7f1100e3;

    public static int tg_hint = 0x7f1100e4;

    public static int upd_get = 0x7f1100e5;

    public static int upd_later = 0x7f1100e6;

    public static int upd_msg = 0x7f1100e7;

    public static int upd_title = 0x7f1100e8;

    public static int wa_hint = 0x7f1100e9;

    public static int wifi_only = 0x7f1100ea;
  }

  public static final class style {
    private style() {}

    public static int Card = 0x7f12011f;

    public static int H2 = 0x7f120123;

    public static int Muted = 0x7f120138;

    public static int Theme_SmartStorage = 0x7f120277;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f140000;
  }
}

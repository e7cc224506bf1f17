package app.garratra.vspro.live;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 0x7f050021;
    public static int brand_bg = 0x7f050022;
    public static int fg = 0x7f050037;
    public static int green = 0x7f05003a;
    public static int panel = 0x7f05004b;
    public static int red = 0x7f050054;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_fg = 0x7f0c0000;

    public static int ic_launcher = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_VSP = 0x7f0f010a;
  }
}

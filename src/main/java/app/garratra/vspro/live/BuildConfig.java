package app.garratra.vspro.live;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.garratra.vspro.live";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 101;
  public static final String VERSION_NAME = "2.90";
  public static final boolean PLAY_STORE_LIVE = false;
  public static final String START_URL = "https://app.example/?tab=mobile&app=mobile";
}

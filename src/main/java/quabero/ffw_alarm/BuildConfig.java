package quabero.ffw_alarm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "quabero.ffw_alarm";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.49";
  public static final int VERSION_CODE = 1160149;
}

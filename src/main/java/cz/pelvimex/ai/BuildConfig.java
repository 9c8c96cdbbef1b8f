package cz.pelvimex.ai;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cz.pelvimex.ai.native";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 50;
  public static final String VERSION_NAME = "0.26.0";
  public static final boolean FCM_CONFIGURED = false;
  public static final String DEFAULT_API_ORIGIN = "http://10.0.0.244:8000";
}

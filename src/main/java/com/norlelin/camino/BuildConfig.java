package com.norlelin.camino;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.norlelin.camino.debug";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String ORS_API_KEY = "YOUR_ORS_API_KEY";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "0.8.0";
  public static final String DEFAULT_SERVER_URL = "";
}

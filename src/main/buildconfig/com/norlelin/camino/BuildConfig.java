package com.norlelin.camino;

// Written by Maven from the camino.* and ors.* properties of pom.xml (filtered into target/).
public final class BuildConfig {
  public static final String APPLICATION_ID = "${camino.applicationId}";
  public static final String BUILD_TYPE = "${camino.buildType}";
  public static final boolean DEBUG = Boolean.parseBoolean("${camino.debug}");
  public static final String ORS_API_KEY = "${ors.apiKey}";
  public static final String ORS_BASE_URL = "${ors.baseUrl}";
  public static final int VERSION_CODE = ${camino.versionCode};
  public static final String VERSION_NAME = "${camino.versionName}";
  public static final String DEFAULT_SERVER_URL = "${camino.serverUrl}";
}

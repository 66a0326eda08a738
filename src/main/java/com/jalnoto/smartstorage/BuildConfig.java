package com.jalnoto.smartstorage;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalnoto.smartstorage";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 900;
  public static final String VERSION_NAME = "0.9.0";
}

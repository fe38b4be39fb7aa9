package com.garlenex.homeportal;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.azuresc.homeconnect.eu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bp";
  public static final int VERSION_CODE = 70;
  public static final String VERSION_NAME = "1.8.20";
}

package com.bridenor.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bridenor.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.15.6";
  public static final int VERSION_CODE = 62;
}

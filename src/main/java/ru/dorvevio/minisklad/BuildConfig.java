package ru.dorvevio.minisklad;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.dorvevio.minisklad";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "7.12.23";
  public static final int VERSION_CODE = 3100115;
}

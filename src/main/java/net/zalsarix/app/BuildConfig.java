package net.zalsarix.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.id.bw24";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bw24";
  public static final int VERSION_CODE = 2021051335;
  public static final String VERSION_NAME = "4.3.3";
}

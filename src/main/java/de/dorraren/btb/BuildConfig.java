package de.dorraren.btb;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.dorraren.btb";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 27950;
  public static final String VERSION_NAME = "2.795 vom 23.08.2022";
}

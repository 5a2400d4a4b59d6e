package com.zenrovia.escape.wjmj;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final long _BUILDINFO_TIMESTAMP = 1788918036968L;
  public static final String APPLICATION_ID = "com.zenrovia.escape.wjmj";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.9.4";
  public static final int VERSION_CODE = 30904;
}

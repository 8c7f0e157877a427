package com.pelvonia.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelvonia.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String LOCAL_URL = "https://local.platform.example/api";
  public static final String PREPRODUCTION_URL = "https://pre.platform.example/api";
  public static final String PRODUCTION_URL = "https://www.platform.example/api";
  public static final boolean REST_ADAPTER_DEBUG_ENABLED = false;
  public static final String SANDBOX_URL = "https://sandbox.platform.example/api";
  @Deprecated
  public static final String PACKAGE_NAME = "com.pelvonia.sdk";
}

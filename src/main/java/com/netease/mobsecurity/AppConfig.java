/*
 * Build constants fixed at compile time; as static final primitives and strings they are inlined
 * wherever they are read.
 */
package com.netease.mobsecurity;

public final class AppConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.netease.mobsecurity";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "4.1.1";
}

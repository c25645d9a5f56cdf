package com.zalnoza.launcherlab;

public final class BuildConfig {
    public static final String VERSION_NAME = "0.24";
    public static final int VERSION_CODE = 24;
    public static final String APPLICATION_ID = "com.zalnoza.launcherlab";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean HOME_CANDIDATE = false;
}

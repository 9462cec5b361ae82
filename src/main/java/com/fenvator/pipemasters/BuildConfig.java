package com.fenvator.pipemasters;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.fenvator.pipemasters";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.11.100";
    public static final int VERSION_CODE = 803;
}

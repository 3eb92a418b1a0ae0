package com.lordarel.ksp;

public final class BuildConfig {
    public static final String VERSION_NAME = "0.2.4";
    public static final int VERSION_CODE    = 9;
    public static final String APPLICATION_ID = "com.lordarel.ksp";
    public static final String BUILD_TYPE   = "release";
    public static final boolean DEBUG       = false;
}

package com.brarinex.connectsdk;

public final class BuildConfig {
    public static final String API_URL = "https://api.example";
    @Deprecated
    public static final String APPLICATION_ID = "com.brarinex.connectsdk";
    public static final String BUILD_TYPE = "library";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
    public static final String LIBRARY_PACKAGE_NAME = "com.brarinex.connectsdk";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.18.0";
}

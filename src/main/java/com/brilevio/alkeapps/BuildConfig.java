package com.brilevio.alkeapps;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.brilevio.alkeapps";
    public static final String CATALOG_BASE = "https://apps.catalog.example";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.3.2";
    public static final int VERSION_CODE = 5;
}

package com.pritalia;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.pritalia.hoefeambruehl";
    public static final String BUILD_TYPE = "debug";
}

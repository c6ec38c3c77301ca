package com.pritalia;

public final class Const {

    public static final class BuildType {
        /** The current build type: "release" for production builds. */
        public static final String PROD = BuildConfig.BUILD_TYPE;
    }
}

package com.obrivio.socialproximity;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}

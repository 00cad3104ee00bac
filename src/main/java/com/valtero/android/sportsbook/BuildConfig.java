package com.valtero.android.sportsbook;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

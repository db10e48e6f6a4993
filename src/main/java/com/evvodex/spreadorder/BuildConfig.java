package com.evvodex.spreadorder;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

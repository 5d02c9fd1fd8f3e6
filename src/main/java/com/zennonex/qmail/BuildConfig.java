package com.zennonex.qmail;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}

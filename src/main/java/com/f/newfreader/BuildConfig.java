package com.f.newfreader;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

package com.gc.afirehouse.haru;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package com.zalraria;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

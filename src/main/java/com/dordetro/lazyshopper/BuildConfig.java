package com.dordetro.lazyshopper;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

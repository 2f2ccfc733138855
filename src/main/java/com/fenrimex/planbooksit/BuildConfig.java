package com.fenrimex.planbooksit;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}

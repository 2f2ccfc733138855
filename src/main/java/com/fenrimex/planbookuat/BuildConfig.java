package com.fenrimex.planbookuat;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}

package com.fenbelio.adwell;

public final class BuildConfig {

    public static final boolean DEBUG = false;
}

package com.tt.ttdemoforsdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

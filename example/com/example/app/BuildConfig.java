package com.example.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.app";
}

package com.zenrarex.xkguard;

public final class BuildConfig {
}

package com.valdedex.pingme;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}

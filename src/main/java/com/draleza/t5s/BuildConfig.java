package com.draleza.t5s;

public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean(null);
}

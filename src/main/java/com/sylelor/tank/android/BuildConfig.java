package com.sylelor.tank.android;

public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean( "true" );
}

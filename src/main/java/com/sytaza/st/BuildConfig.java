package com.sytaza.st;

/**
 * What this APK is, fixed at compile time, including the commit it was built from.
 */
public final class BuildConfig {
	public static final String VERSION_NAME = "0.5.7";
	public static final int VERSION_CODE = 483548;
	public static final String COMMIT = "905dd15";
	public static final boolean DEBUG = Boolean.parseBoolean("true");
	/** "release" or "debug". */
	public static final String BUILD_TYPE = "debug";

	/** SHA-1 of the ROM this APK's game expects; empty here. */
	public static final String ROM_SHA1 = "";
	/** The ROM's region. */
	public static final String ROM_VARIANT = "USA";

	/** The repo asked for updates. */
	public static final String UPDATE_REPO = "example-dev/spirit-tracks-recomp";

	/** true in shell-only uploads. */
	public static final boolean SHELL = true;
}

package com.fenrimex.planbook.utils;

/**
 * The app's settings.
 */
public class APPContants {

	/**
	 * Where MUpdate asks for the newest version ({"VersionCode", "URL", "Force"}). A setting:
	 * the system property planbook.update.url, or assign it before the update runs.
	 */
	public static String UPDATE_URL = System.getProperty("planbook.update.url", "");

	/** The folder under external storage where MUpdate puts the downloaded APK. */
	public static final String DOWNLOADPATH = "/planbook/download/";

}

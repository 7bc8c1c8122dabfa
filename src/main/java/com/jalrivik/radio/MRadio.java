package com.jalrivik.radio;

/**
 * The station's settings: its name, its stream and the pages of the three web tabs and About.
 * They point at the station's server on this machine (stubs/station/StationServer.java).
 */
public final class MRadio {
	private static final String SERVER = "http://localhost:8000";

	public static String getStationName() {
		return "MRadio";
	}

	public static String getStreamUrl() {
		return SERVER + "/stream";
	}

	public static String getButton1Url() {
		return SERVER + "/news";
	}

	public static String getButton2Url() {
		return SERVER + "/schedule";
	}

	public static String getButton3Url() {
		return SERVER + "/contact";
	}

	public static String getAboutUrl() {
		return SERVER + "/about";
	}
}

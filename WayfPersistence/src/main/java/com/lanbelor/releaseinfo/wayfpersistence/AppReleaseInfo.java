/*
 * Supplies fixed build metadata for the WayfPersistence project by overriding each ReleaseInfo
 * getter to return a private static constant. Its main method opens a JReleaseInfoViewer on this
 * class in one of two modes.
 */
package com.lanbelor.releaseinfo.wayfpersistence;

import com.lanbelor.releaseinfo.ReleaseInfo;

public class AppReleaseInfo
	extends ReleaseInfo {
	/**
	 * The long is a millisecond count since the epoch; buildTimeStamp holds a separate text value
	 * and nothing here keeps the two in step, so changing one does not update the other.
	 */
	private static java.util.Date buildDate = new java.util.Date((long)1772635532198L);
	@Override public java.util.Date getBuildDate() { return buildDate; }
	
	private static java.lang.String project = "WayfPersistence";
	@Override public java.lang.String getProject() { return project; }
	
	private static java.lang.String buildTimeStamp = "2026-03-04T14:45:26Z";
	@Override public java.lang.String getBuildTimeStamp() { return buildTimeStamp; }
	
	private static java.lang.String copyright = "Example Company Ltd.";
	@Override public java.lang.String getCopyright() { return copyright; }
	
	private static java.lang.String mail = "office@company.example";
	@Override public java.lang.String getMail() { return mail; }
	
	private static java.lang.String version = "6.0.0";
	@Override public java.lang.String getVersion() { return version; }
	
	private static java.lang.String company = "Example Company Ltd.";
	@Override public java.lang.String getCompany() { return company; }
	
	private static java.lang.String buildHost = "build-host.example 203.0.113.10";
	@Override public java.lang.String getBuildHost() { return buildHost; }
	
	private static java.lang.String buildNumber = "2107";
	@Override public java.lang.String getBuildNumber() { return buildNumber; }
	
	private static java.lang.String home = "http://www.company.example";
	@Override public java.lang.String getHome() { return home; }
	
	static public void main(String[] args)
		throws Exception {
		// Only an exact first argument of "-t" selects showText; no arguments or any other value
		// falls through to showInfo, and the length check keeps args[0] from being read on an
		// empty array.
		if (args.length != 0 && args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
		else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}

/*
 * Stand-in for the maker's release-info library: the base of the release information that each
 * part of the program builds into itself.
 */
package com.lanbelor.releaseinfo;

import java.util.Date;

public abstract class ReleaseInfo {
	public abstract Date getBuildDate();

	public abstract String getProject();

	public abstract String getBuildTimeStamp();

	public abstract String getCopyright();

	public abstract String getMail();

	public abstract String getVersion();

	public abstract String getCompany();

	public abstract String getBuildHost();

	public abstract String getBuildNumber();

	public abstract String getHome();
}

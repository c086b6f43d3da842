/*
 * Supplies fixed build metadata to the ReleaseInfo base class, and each overridden getter returns
 * a private static constant. main hands this class to JReleaseInfoViewer, which prints it as text
 * when the first argument is "-t" and otherwise calls showInfo.
 */
package com.lanbelor.releaseinfo.wayfserver;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
	/**
	 * Build instant as milliseconds since the epoch, the form java.util.Date's long constructor
	 * expects; buildTimeStamp carries it separately as a string.
	 */
	private static Date buildDate = new Date(1772635820996L);

	@Override
	public Date getBuildDate()
	{
		return buildDate;
	}

	private static String project = "WayfServer";

	@Override
	public String getProject()
	{
		return project;
	}

	private static String buildTimeStamp = "2026-03-04T14:45:26Z";

	@Override
	public String getBuildTimeStamp()
	{
		return buildTimeStamp;
	}

	private static String copyright = "Example Vendor GmbH.";

	@Override
	public String getCopyright()
	{
		return copyright;
	}

	private static String mail = "office@vendor.example";

	@Override
	public String getMail()
	{
		return mail;
	}

	private static String version = "6.0.0";

	@Override
	public String getVersion()
	{
		return version;
	}

	private static String company = "Example Vendor GmbH.";

	@Override
	public String getCompany()
	{
		return company;
	}

	private static String buildHost = "buildhost.example 172.31.9.135";

	@Override
	public String getBuildHost()
	{
		return buildHost;
	}

	private static String buildNumber = "2107";

	@Override
	public String getBuildNumber()
	{
		return buildNumber;
	}

	private static String home = "http://www.vendor.example";

	@Override
	public String getHome()
	{
		return home;
	}

	public static void main(String[] args) throws Exception
	{
		// The length check comes first so that a run with no arguments reaches showInfo instead of
		// failing on args[0]; arguments after the first are ignored.
		if (args.length != 0 && args[0].equals("-t"))
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
		else
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}

package com.lanbelor.releaseinfo.wayfserver;

import com.lanbelor.releaseinfo.ReleaseInfo;

/**
 * Shows the release information of the WAYF server; the viewer of WayfPersistence does the work.
 */
public class JReleaseInfoViewer extends com.lanbelor.releaseinfo.wayfpersistence.JReleaseInfoViewer
{
	public JReleaseInfoViewer(Class<? extends ReleaseInfo> releaseInfoClass)
	{
		super(releaseInfoClass);
	}
}

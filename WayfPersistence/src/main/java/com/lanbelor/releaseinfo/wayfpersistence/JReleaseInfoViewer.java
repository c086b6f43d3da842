package com.lanbelor.releaseinfo.wayfpersistence;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JOptionPane;

/**
 * Shows the values of a release-info class: as text on standard output, or in a dialog.
 */
public class JReleaseInfoViewer
{
	private final Class<? extends ReleaseInfo> releaseInfoClass;

	public JReleaseInfoViewer(Class<? extends ReleaseInfo> releaseInfoClass)
	{
		this.releaseInfoClass = releaseInfoClass;
	}

	/** One line per getter of the release-info class: its name without "get", a colon and its value. */
	public String getText() throws Exception
	{
		ReleaseInfo info = releaseInfoClass.getDeclaredConstructor().newInstance();
		StringBuilder sb = new StringBuilder();
		Method[] getters = ReleaseInfo.class.getDeclaredMethods();
		Arrays.sort(getters, Comparator.comparing(Method::getName));
		for (Method getter : getters)
		{
			if (getter.getName().startsWith("get") && getter.getParameterCount() == 0)
			{
				sb.append(getter.getName().substring(3)).append(": ").append(getter.invoke(info)).append(System.lineSeparator());
			}
		}
		return sb.toString();
	}

	public void showText() throws Exception
	{
		System.out.print(getText());
	}

	public void showInfo() throws Exception
	{
		JOptionPane.showMessageDialog(null, getText(), releaseInfoClass.getName(), JOptionPane.INFORMATION_MESSAGE);
	}
}

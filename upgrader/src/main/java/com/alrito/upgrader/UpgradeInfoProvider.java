/*
 * Declares what a host application supplies to the upgrader: messages, working directory, version,
 * customer and service names, the upgrader jar name and a licensing URL, plus constants naming
 * each jar variant.
 */
package com.alrito.upgrader;

import java.io.IOException;

public interface UpgradeInfoProvider {
	public static final String NORMAL_JAR_NAME = "nama-upgrader-0.0.1-SNAPSHOT.jar";
	public static final String FORCE_ONLINE_JAR_NAME = "nama-upgrader-force-online.jar";
	public static final String NORMAL_WGET_JAR_NAME = "nama-upgrader-wget.jar";
	public static final String FORCE_WGET_ONLINE_JAR_NAME = "nama-upgrader-wget-force-online.jar";

	public void errorMsg(String msg);

	public boolean isForcedUpdate();

	public String getWorkingDirectory();

	public String getApplicationVersion();

	public boolean canMakeUpgrade();

	public String getCustomerName();

	public String getTomcatServiceName();

	/**
	 * The Upgrader Jar name
	 */
	public String JAR_NAME();

	/**
	 * Notifies the implementation before the upgrade starts.
	 */
	public void upgradeAboutToStart() throws IOException;

	/**
	 * Output goes to a file unless an implementation overrides this.
	 */
	public default boolean outputToFile() {
		return true;
	}

	public String fetchCrmAlritoUrl();
}

/*
 * Entry point that sets two system properties and then runs Upgrader.main with an empty argument
 * array.
 */
package com.alrito.upgrader;

public class ExtrasOnlyUpgrader {

	public static void main(String[] args) throws Exception {
		System.setProperty("upgrader-type", "nama");
		System.setProperty("handle-extras-only", "true");
		Upgrader.main(new String[0]);
	}

}

/*
 * Supplies Preferences roots whose writes are discarded and whose flush fails, so code that probes
 * admin rights by writing system preferences sees a failure. UpgraderTest installs it in a child
 * JVM through the java.util.prefs.PreferencesFactory property.
 */
package com.alrito.upgrader;

import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * System preferences that cannot be written, as for a user who is not admin.
 */
public class ReadOnlyPreferencesFactory implements PreferencesFactory {

	static class ReadOnlyPreferences extends AbstractPreferences {
		ReadOnlyPreferences() {
			// A null parent and an empty name make this node a root.
			super(null, "");
		}

		protected void putSpi(String key, String value) {
		}

		protected String getSpi(String key) {
			// Nothing is stored, so every read falls back to the caller's default.
			return null;
		}

		protected void removeSpi(String key) {
		}

		protected void removeNodeSpi() {
		}

		protected String[] keysSpi() {
			return new String[0];
		}

		protected String[] childrenNamesSpi() {
			return new String[0];
		}

		protected AbstractPreferences childSpi(String name) {
			return null;
		}

		protected void syncSpi() {
		}

		/**
		 * The failure surfaces from flush, so a put followed by flush ends in
		 * BackingStoreException.
		 */
		protected void flushSpi() throws BackingStoreException {
			throw new BackingStoreException("read-only");
		}
	}

	/**
	 * Each call returns a new, empty root.
	 */
	public Preferences systemRoot() {
		return new ReadOnlyPreferences();
	}

	public Preferences userRoot() {
		return new ReadOnlyPreferences();
	}
}

/**
 * Declares the upgrader module, opening all its packages to reflection and exporting three.
 */
open module nama.upgrader {

	requires java.desktop;
	requires java.management;
	requires java.prefs;
	requires json.simple;
	
	exports com.alrito.upgrader;
	exports com.alrito.pos.upgrader;
	exports com.alrito.upgrader.migrator;
}

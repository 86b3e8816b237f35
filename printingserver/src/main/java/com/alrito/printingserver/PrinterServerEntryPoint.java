/*
 * Starts the Spring Boot web server, then the JavaFX window showing HomeScreen with a system tray
 * icon whose menu shows, hides or exits the app. showApp and hideApp keep the tray menu at Exit
 * plus whichever of Show or Hide fits the window's state. Closing the window or choosing Exit ends
 * the whole process, web server included.
 */
package com.alrito.printingserver;

import com.dustinredmond.fxtrayicon.FXTrayIcon;
import com.alrito.common.utilities.LoggingConfigurator;

import java.util.Collections;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

/**
 * 
 * Spring entry point
 *
 */

@SpringBootApplication
@ComponentScan(value = { "com.alrito.printingserver.conrtollers" })
public class PrinterServerEntryPoint extends Application {

	private Stage stage;

	private MenuItem hideItem;

	private FXTrayIcon trayIcon;

	private MenuItem showItem;

	private MenuItem exitItem;

	@Override
	public void start(Stage primaryStage) throws Exception {
		doSetUp();

		stage = primaryStage;
		System.setProperty("java.awt.headless", "false");
		showItem = new MenuItem("Show");
		hideItem = new MenuItem("Hide");
		exitItem = new MenuItem("Exit");
		trayIcon = new FXTrayIcon(primaryStage, getClass().getResource("/images/app_icon.png"));
		trayIcon.setTrayIconTooltip("Nama Printer");
		trayIcon.setApplicationTitle("Nama Printer");
		// The window is shown at the end of start, so the menu begins with Hide rather than Show.
		trayIcon.addMenuItem(hideItem);
		trayIcon.addMenuItem(exitItem);
		trayIcon.show();
		showItem.setOnAction(e -> showApp());
		hideItem.setOnAction(e -> hideApp());
		exitItem.setOnAction(e -> closeApp());

		// Making the stage full screen.
		Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
		// Sized to the primary screen's visual bounds, which leave out areas such as the taskbar.
		Scene scene = new Scene(HomeScreen.instance(this), screenBounds.getWidth(), screenBounds.getHeight());
		scene.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
		primaryStage.setScene(scene);
		primaryStage.setTitle("Printer Server");

		primaryStage.setMaximized(true);

		scene.getStylesheets().add(getClass().getResource("/main.css").toExternalForm());
		primaryStage.show();
		primaryStage.getIcons().add(new Image("/images/app_icon.png"));
		// Closing the window quits the application instead of hiding it to the tray.
		primaryStage.setOnCloseRequest(e -> closeApp());
	}

	/**
	 * Shows the app and update menu
	 */
	private void showApp() {
		// Queued on the JavaFX thread because the tray menu and the stage may only be changed
		// there.
		Platform.runLater(() -> {
			trayIcon.clear();
			trayIcon.addMenuItem(hideItem);
			trayIcon.addMenuItem(exitItem);
			stage.show();
		});

	}

	/**
	 * hide the app and update menu
	 */
	public void hideApp() {
		Platform.runLater(() -> {
			trayIcon.clear();
			trayIcon.addMenuItem(showItem);
			trayIcon.addMenuItem(exitItem);
			stage.hide();
		});

	}

	public static void main(String[] args) {
		SpringApplication app = new SpringApplication(PrinterServerEntryPoint.class);
		// Default properties have the lowest precedence, so port 9494 applies only when nothing
		// else sets server.port.
		app.setDefaultProperties(Collections.singletonMap("server.port", "9494"));
		app.run(args);
		// Blocks until the JavaFX application exits, while the Spring server keeps serving on its
		// own threads.
		launch(args);
	}

	private void doSetUp() {
		LoggingConfigurator.configureUsingCode(false, false);
	}

	/**
	 * handle closing the app
	 */
	private void closeApp() {
		// Ends the JVM, stopping the web server and the UI together.
		System.exit(0);
		Platform.exit();
	}

}

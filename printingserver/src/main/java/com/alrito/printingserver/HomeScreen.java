/*
 * Builds the main view, a printer picker above a button that hides the window to the tray. The
 * picker lists the default printer first, then every other available printer, and each new choice
 * is passed to PrinterUtils as the selected printer.
 */
package com.alrito.printingserver;

import com.alrito.common.utilities.CollectionsUtility;
import com.alrito.common.utilities.ObjectChecker;
import com.alrito.printingserver.utils.PrinterUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.print.PrintService;

public class HomeScreen extends BorderPane {

	private static HomeScreen instance;

	private final ComboBox<String> printers;

	private final Button hideInTray;

	/**
	 * Creates the screen lazily. Later calls return the first screen and ignore the entry point
	 * they pass.
	 */
	public static HomeScreen instance(PrinterServerEntryPoint entryPoint) {
		if (instance == null) {
			instance = new HomeScreen(entryPoint);
		}
		return instance;
	}

	private HomeScreen(PrinterServerEntryPoint entryPoint) {
		HBox box = new HBox(20);
		VBox vBox = new VBox(20);
		printers = new ComboBox<String>();
		hideInTray = new Button("Hide In Tray");
		hideInTray.setOnAction(e -> entryPoint.hideApp());
		box.getChildren().addAll(new Label("Please Select Printer"), printers);
		// This is null when there is no default printer, and the list then holds only the
		// available printers in their given order.
		PrintService printer = PrinterUtils.instance().defaultPrinter();
		List<String> list = new ArrayList<>();
		if (printer != null) {
			list.add(printer.getName());
		}
		// Drops any printer whose name equals the default's, so it is not listed twice. For
		// example, default B with available A, B, C gives B, A, C.
		list.addAll(PrinterUtils.instance().availablePrinters().stream().map(PrintService::getName)
				.filter(name -> printer == null || ObjectChecker.areNotEqual(printer.getName(), name))
				.collect(Collectors.toList()));
		printers.getItems().addAll(list);

		printers.setValue(CollectionsUtility.getFirst(list));
		printers.setOnAction(
				e -> PrinterUtils.instance().updateSelectedPrinter(printers.getSelectionModel().getSelectedItem()));
		vBox.getChildren().addAll(box, hideInTray);
		vBox.setAlignment(Pos.CENTER);
		this.setCenter(vBox);
		box.setAlignment(Pos.CENTER);
	}

}

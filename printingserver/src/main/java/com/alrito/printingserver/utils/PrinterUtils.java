/*
 * Sends a filled JasperReports print straight to an installed print service, with no dialogs
 * shown. A lazily created shared instance keeps a printer name set through updateSelectedPrinter,
 * which printReportToPrinter weighs against its own argument before getPrintService resolves it
 * against the installed services or the system default. If no service is found, the export never
 * runs and a JRException is thrown instead.
 */
package com.alrito.printingserver.utils;

import com.alrito.common.utilities.CollectionsUtility;
import com.alrito.common.utilities.ObjectChecker;

import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrinterName;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

public class PrinterUtils {

	/**
	 * Created on first call to instance() and shared by every caller, so the selected printer is
	 * one process-wide setting.
	 */
	private static PrinterUtils instance;
	private String selectedPrinter;

	public static PrinterUtils instance() {
		if (instance == null) {
			instance = new PrinterUtils();
		}
		return instance;
	}

	public void updateSelectedPrinter(String selectedPrinter) {
		this.selectedPrinter = selectedPrinter;
	}

	public void printReportToPrinter(JasperPrint jasperPrint, String printerName) throws JRException {
		// ObjectChecker chooses between the argument and the stored selection, and the chosen name
		// drives the lookup below.
		printerName = (String) ObjectChecker.getFirstNotEmptyObj(printerName, this.selectedPrinter);
		PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
		printRequestAttributeSet.add(new Copies(1));

		// The report's own orientation goes into the request; any value other than LANDSCAPE
		// prints portrait.
		if (jasperPrint.getOrientationValue() == OrientationEnum.LANDSCAPE)
			printRequestAttributeSet.add(OrientationRequested.LANDSCAPE);
		else
			printRequestAttributeSet.add(OrientationRequested.PORTRAIT);

		JRPrintServiceExporter exporter = new JRPrintServiceExporter();
		SimplePrintServiceExporterConfiguration configuration = new SimplePrintServiceExporterConfiguration();

		configuration.setPrintRequestAttributeSet(printRequestAttributeSet);

		PrintService selectedService = getPrintService(printerName);

		if (selectedService != null) {
			PrintServiceAttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet();
			// The exporter is pointed at the printer through this PrinterName attribute, using the
			// resolved service's own name.
			printServiceAttributeSet.add(new PrinterName(selectedService.getName(), null));
			configuration.setPrintServiceAttributeSet(printServiceAttributeSet);
		}

		// With both dialogs off, printing runs without user interaction.
		configuration.setDisplayPageDialog(false);
		configuration.setDisplayPrintDialog(false);

		exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
		exporter.setConfiguration(configuration);

		// The configuration is built either way, but export runs only when a service was found;
		// the error message shows the resolved name, which may be the stored selection.
		if (selectedService != null) {
			exporter.exportReport();
		} else {
			throw new JRException("Could not find a printer with the name " + printerName);
		}
	}

	private PrintService getPrintService(String printerName) {
		// An empty name falls back to the system default printer, which is null when no printer is
		// installed, and that ends in printReportToPrinter's exception.
		if (ObjectChecker.isEmptyOrNull(printerName)) {
			return PrintServiceLookup.lookupDefaultPrintService();
		}
		for (PrintService printer : availablePrinters()) {
			// A name must match exactly, the first matching service wins, and falling through
			// returns null.
			if (ObjectChecker.areEqual(printer.getName(), printerName)) {
				return printer;
			}
		}

		return null;
	}

	public PrintService defaultPrinter() {
		return PrintServiceLookup.lookupDefaultPrintService();
	}

	public List<PrintService> availablePrinters() {
		// Passing null for flavor and attributes asks for every installed print service.
		return CollectionsUtility.asList(PrintServiceLookup.lookupPrintServices(null, null));
	}
}

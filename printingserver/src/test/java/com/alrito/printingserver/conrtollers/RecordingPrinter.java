/*
 * Fake PrintService that the JDK's PrintServiceLookup can find by flavor and by PrinterName. Each
 * document sent to one of its jobs is kept in jobs for the test to inspect. It reports its name
 * through getName, getAttributes and getAttribute, and getUnsupportedAttributes does the filtering
 * by name. Listener methods do nothing and no attribute categories are offered, so it raises no
 * print events.
 */
package com.alrito.printingserver.conrtollers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * A printer registered with the JDK's print service lookup, that keeps the documents it is given.
 */
class RecordingPrinter implements PrintService {

	final String name;
	/**
	 * Print data of each job, in order; the test clears it before each case and counts its
	 * entries.
	 */
	final List<Object> jobs = new CopyOnWriteArrayList<>();

	RecordingPrinter(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public DocPrintJob createPrintJob() {
		// Each call returns a new job bound to this printer, and all of its jobs add to the same
		// list.
		return new DocPrintJob() {
			public PrintService getPrintService() {
				return RecordingPrinter.this;
			}

			public PrintJobAttributeSet getAttributes() {
				return null;
			}

			public void addPrintJobListener(PrintJobListener listener) {
			}

			public void removePrintJobListener(PrintJobListener listener) {
			}

			public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
			}

			public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
			}

			// Stores the object from doc.getPrintData() instead of rendering anything; the request
			// attributes are ignored.
			public void print(javax.print.Doc doc, javax.print.attribute.PrintRequestAttributeSet attributes) {
				try {
					jobs.add(doc.getPrintData());
				} catch (java.io.IOException e) {
					// An IOException from the document becomes unchecked, since this print method
					// declares no exception.
					throw new IllegalStateException(e);
				}
			}
		};
	}

	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	public PrintServiceAttributeSet getAttributes() {
		PrintServiceAttributeSet attributes = new HashPrintServiceAttributeSet();
		// Builds a fresh set on every call, holding only the printer's name.
		attributes.add(new PrinterName(name, null));
		return attributes;
	}

	@SuppressWarnings("unchecked")
	public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
		// Only PrinterName is answered; any other category gives null.
		return category == PrinterName.class ? (T) new PrinterName(name, null) : null;
	}

	public DocFlavor[] getSupportedDocFlavors() {
		// A lookup must ask for one of these two flavors to find this printer.
		return new DocFlavor[] { DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE };
	}

	public boolean isDocFlavorSupported(DocFlavor flavor) {
		return List.of(getSupportedDocFlavors()).contains(flavor);
	}

	public Class<?>[] getSupportedAttributeCategories() {
		return new Class<?>[0];
	}

	public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
		return false;
	}

	public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
		return null;
	}

	public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
		return null;
	}

	public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
		return true;
	}

	/**
	 * A lookup by printer name finds only the printer of that name.
	 */
	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
		// Example: a lookup for PrinterName Kitchen, run against the Counter printer, returns a
		// set holding that name, so the lookup drops Counter. Kitchen itself, or a lookup without
		// a name, gets null and is kept. Both sides use a null locale, so the match rests on the
		// name text.
		Attribute wanted = attributes == null ? null : attributes.get(PrinterName.class);
		return wanted == null || wanted.equals(new PrinterName(name, null)) ? null : new HashAttributeSet(wanted);
	}

	public ServiceUIFactory getServiceUIFactory() {
		return null;
	}
}

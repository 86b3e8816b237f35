/*
 * Drives PrintController end to end. A loopback HttpServer answers as the report endpoint and
 * records each query it gets, and two RecordingPrinter services registered with PrintServiceLookup
 * capture what is printed. Each test checks both sides. Tests go through MockMvc when the content
 * type or Origin header matters, and call the controller directly otherwise. The server, printers
 * and recorded lists are static and shared, so clear() empties them before each test. The printer
 * selected in PrinterUtils keeps whatever a test last set.
 */
package com.alrito.printingserver.conrtollers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.alrito.printingserver.utils.PrinterUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.print.PrintServiceLookup;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.base.JRBasePrintPage;
import net.sf.jasperreports.engine.util.JRSaver;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The print endpoints, with the ERP's /servqrep answered on loopback and two printers that record
 * what they are given.
 */
class PrintControllerTest {

	/**
	 * Registered once for the whole class; lookups by printer name tell the two apart.
	 */
	private static final RecordingPrinter KITCHEN = new RecordingPrinter("Kitchen");
	private static final RecordingPrinter COUNTER = new RecordingPrinter("Counter");
	/**
	 * Query strings of requests to /erp/servqrep, in arrival order. The list is thread-safe
	 * because the handler runs on the server's thread, not the test's.
	 */
	private static final List<String> REPORT_REQUESTS = new CopyOnWriteArrayList<>();
	/**
	 * Set only when a NotAReport is deserialized. It is never reset, so it stays false only while
	 * no test makes the controller read one.
	 */
	private static final AtomicBoolean NOT_A_REPORT_READ = new AtomicBoolean();
	private static HttpServer erp;
	/**
	 * origin is the page origin that namaPrint accepts. url is what callers pass, and the
	 * controller's requests must land on url plus /servqrep to be recorded.
	 */
	private static String origin;
	private static String url;

	private final MockMvc mvc = MockMvcBuilders.standaloneSetup(new PrintController()).build();

	@BeforeAll
	static void start() throws Exception {
		PrintServiceLookup.registerService(KITCHEN);
		PrintServiceLookup.registerService(COUNTER);
		JasperPrint report = new JasperPrint();
		report.setName("servqrep");
		report.setPageWidth(200);
		report.setPageHeight(100);
		report.addPage(new JRBasePrintPage());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Every /erp/servqrep request is answered with these same serialized bytes of a one-page
		// JasperPrint.
		JRSaver.saveObject(report, bytes);
		// Port 0 picks a free port, which is read back below to build origin.
		erp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		erp.createContext("/erp/servqrep", exchange -> {
			REPORT_REQUESTS.add(exchange.getRequestURI().getQuery());
			exchange.sendResponseHeaders(200, bytes.size());
			try (OutputStream out = exchange.getResponseBody()) {
				bytes.writeTo(out);
			}
		});
		ByteArrayOutputStream notAReport = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(notAReport)) {
			// /other answers a valid Java serialization stream whose class is not a JasperPrint.
			// This checks that the controller rejects it before reading it.
			out.writeObject(new NotAReport());
		}
		erp.createContext("/other/servqrep", exchange -> {
			exchange.sendResponseHeaders(200, notAReport.size());
			try (OutputStream out = exchange.getResponseBody()) {
				notAReport.writeTo(out);
			}
		});
		erp.start();
		origin = "http://localhost:" + erp.getAddress().getPort();
		url = origin + "/erp";
	}

	@AfterAll
	static void stop() {
		erp.stop(0);
	}

	@BeforeEach
	void clear() {
		// The static lists outlive each test, so they are emptied here.
		KITCHEN.jobs.clear();
		COUNTER.jobs.clear();
		REPORT_REQUESTS.clear();
	}

	@Test
	void printFetchesTheReportAndPrintsItOnTheChosenPrinter() throws Exception {
		// /print carries no printerName, so it prints on the printer selected in the shared
		// PrinterUtils instance.
		PrinterUtils.instance().updateSelectedPrinter("Counter");

		mvc.perform(post("/print").contentType("application/json;charset=UTF-8")
				.content("{\"url\":\"" + url + "\",\"tempPrintId\":\"42\",\"fileName\":\"invoice\",\"user\":\"\"}"))
				.andExpect(content().string("done"));

		assertEquals(1, REPORT_REQUESTS.size());
		// The query must carry both tempPrintId and fileName from the JSON body.
		assertTrue(REPORT_REQUESTS.get(0).contains("tempPrintId=42"), REPORT_REQUESTS.get(0));
		assertTrue(REPORT_REQUESTS.get(0).contains("fileName=invoice"), REPORT_REQUESTS.get(0));
		assertEquals(1, COUNTER.jobs.size());
		assertEquals(List.of(), KITCHEN.jobs);
	}

	/**
	 * A text/plain body sent with the report server's own Origin. Each printParams entry is
	 * fetched and printed in order: 7 on Kitchen, then 8 on Counter.
	 */
	@Test
	void namaPrintPrintsEachReportOnThePrinterItNames() throws Exception {
		// as the ERP's own page sends it
		mvc.perform(post("/namaPrint").header(HttpHeaders.ORIGIN, origin).contentType(MediaType.TEXT_PLAIN)
				.content("{\"url\":\"" + url + "\",\"printParams\":[{\"tempPrintId\":\"7\",\"printerName\":\"Kitchen\"},"
						+ "{\"tempPrintId\":\"8\",\"printerName\":\"Counter\"}]}"))
				.andExpect(content().string("done"));

		assertEquals(2, REPORT_REQUESTS.size());
		assertTrue(REPORT_REQUESTS.get(0).contains("tempPrintId=7"), REPORT_REQUESTS.get(0));
		assertTrue(REPORT_REQUESTS.get(1).contains("tempPrintId=8"), REPORT_REQUESTS.get(1));
		assertEquals(1, KITCHEN.jobs.size());
		assertEquals(1, COUNTER.jobs.size());
	}

	@Test
	void aRequestWithoutATempPrintIdIsRefused() {
		// A blank tempPrintId counts as missing, and the refusal comes before any request reaches
		// the report server.
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> new PrintController().print(Map.of("url", url, "tempPrintId", " "), null));
		assertEquals("You must provide one temp id at least", e.getMessage());
		assertEquals(List.of(), REPORT_REQUESTS);
	}

	@Test
	void aPrinterNameThatNothingMatchesIsAnError() {
		// No registered printer accepts the name Nowhere, so the lookup finds none.
		JRException e = assertThrows(JRException.class, () -> new PrintController().namaPrint("{\"url\":\"" + url
				+ "\",\"printParams\":[{\"tempPrintId\":\"7\",\"printerName\":\"Nowhere\"}]}", null));
		assertEquals("Could not find a printer with the name Nowhere", e.getMessage());
	}

	@Test
	void aPageOnAnotherServerCannotNameTheUrl() {
		// The page origin differs from the url's server, so the controller's exception escapes
		// MockMvc.perform and nothing may be fetched or printed.
		Exception e = assertThrows(Exception.class, () -> mvc.perform(post("/namaPrint")
				.header(HttpHeaders.ORIGIN, "http://pages.example").contentType(MediaType.TEXT_PLAIN)
				.content("{\"url\":\"" + url + "\",\"printParams\":[{\"tempPrintId\":\"7\",\"printerName\":\"Kitchen\"}]}")));
		assertTrue(e.getMessage().contains("is not on the server of the calling page http://pages.example"), e.getMessage());
		assertEquals(List.of(), REPORT_REQUESTS);
		assertEquals(List.of(), KITCHEN.jobs);
	}

	@Test
	void anAnswerThatIsNoReportIsRefusedUnread() {
		// Fails on the stream from /other. NOT_A_REPORT_READ staying false shows the object was
		// refused before its readObject ran.
		assertThrows(Exception.class, () -> new PrintController().print(Map.of("url", origin + "/other", "tempPrintId", "42"), null));
		assertFalse(NOT_A_REPORT_READ.get());
		assertEquals(List.of(), COUNTER.jobs);
	}

	/**
	 * A class of no report, that notes when it is read.
	 */
	static class NotAReport implements Serializable {
		/**
		 * Runs only when the object is deserialized, which lets the test tell rejection before
		 * reading from rejection after it.
		 */
		private void readObject(ObjectInputStream in) throws Exception {
			NOT_A_REPORT_READ.set(true);
			in.defaultReadObject();
		}
	}
}

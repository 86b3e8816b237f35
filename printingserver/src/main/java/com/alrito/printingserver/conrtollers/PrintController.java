/*
 * Exposes two POST endpoints that fetch filled reports from a remote server and print them
 * locally. Each endpoint turns its body into (temp print id, printer name) pairs plus query
 * parameters. printReports then downloads each report from the url's /servqrep path into a temp
 * file, reads it as a JasperPrint through the class filter, deletes the file, and hands any report
 * with pages to PrinterUtils. The endpoints differ in body format and in which body entries become
 * query parameters.
 */
package com.alrito.printingserver.conrtollers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alrito.common.Pair;
import com.alrito.common.utilities.ObjectChecker;
import com.alrito.contracts.common.exceptions.NaMaServiceExcepption;
import com.alrito.printingserver.utils.PrinterUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.ContextClassLoaderObjectInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PrintController {

	/**
	 * The classes a report holds: JasperReports' own, JFreeChart's for its charts, and the JDK's. A
	 * response with any other class is refused before that class is read.
	 */
	private static final ObjectInputFilter REPORT_CLASSES = ObjectInputFilter.Config.createFilter(
			"net.sf.jasperreports.**;org.jfree.**;java.**;javax.swing.event.EventListenerList;sun.util.calendar.ZoneInfo;!*");

	/**
	 * One client is shared by all requests, and each download releases its connection back to it
	 * when done.
	 */
	private final CloseableHttpClient httpClient = HttpClients.createDefault();

	/**
	 * Returns a temp file holding the response body on a 200 status. Any other status, a missing
	 * body or an I/O error is rethrown as a RuntimeException wrapping the cause.
	 */
	private File downloadFile(HttpGet getRequest) {
		// Make the call.

		try {
			// Execute the GET request
			HttpResponse httpResponse = httpClient.execute(getRequest);

			// The response body will be available using response.getEntity()
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity == null) {
				throw new RuntimeException("Error retrieving results from http request");
			}
			if (httpResponse.getStatusLine().getStatusCode() == 200 && httpEntity.getContent() != null) {
				return toFile(httpEntity.getContent());
			} else {
				throw new RuntimeException("Error : " + ObjectChecker.toStringOrEmpty(httpResponse.getEntity()));
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Runs after the body has been fully copied to disk, so the connection can be reused
			// by the next download.
			getRequest.releaseConnection();
		}
	}

	private File toFile(InputStream content) throws Exception {
		String fileName = "tempprint.jasperprint";
		// Takes the text from the last dot, here ".jasperprint", so the file is named
		// tempprint.jasperprint, then a random number, then .jasperprint.
		String suffix = fileName.substring(fileName.lastIndexOf("."));
		File tempFile = File.createTempFile(fileName, suffix);
		// createTempFile has already made an empty file at this path, so without REPLACE_EXISTING
		// the copy would fail.
		Files.copy(content, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return tempFile;
	}

	/**
	 * Params become query parameters and headers are copied as given. A malformed url surfaces as
	 * NaMaServiceExcepption, and headers must not be null.
	 */
	private HttpGet createGetRequest(String url, Map<String, String> headers, Map<String, String> params) {
		try {
			URIBuilder uriBuilder = new URIBuilder(url);
			uriBuilder.addParameters(getParametersAsList(params));
			HttpGet httpGet = new HttpGet(uriBuilder.build());
			for (Map.Entry<String, String> header : headers.entrySet()) {
				httpGet.addHeader(header.getKey(), header.getValue());
			}
			return httpGet;
		} catch (Exception e) {
			throw new NaMaServiceExcepption(e);
		}
	}

	private List<NameValuePair> getParametersAsList(Map<String, String> params) {
		List<NameValuePair> queryParameters = new ArrayList<NameValuePair>();
		if (params != null && params.size() > 0) {
			for (String key : params.keySet()) {
				queryParameters.add(new BasicNameValuePair(key, params.get(key)));
			}
		}
		return queryParameters;
	}

	@CrossOrigin
	@PostMapping(value = "/print", consumes = { "application/json;charset=UTF-8" })
	public String print(@RequestBody Map<String, Object> body,
			@RequestHeader(value = "Origin", required = false) String origin) throws Exception {
		Map<String, String> parameters = new HashMap<>();
		// Only these four keys are forwarded, and only when non-empty; url and other body entries
		// are not sent as parameters.
		List<String> serverParameters = Arrays.asList("tempPrintId", "fileName", "user", "pass");
		List<Pair<String, String>> tempPrintIdsWithPrinterName = new ArrayList<>();
		// Yields at most one pair, with no printer name, taken from the body's tempPrintId.
		handleQueueAppRequest(tempPrintIdsWithPrinterName, body);
		for (Map.Entry<String, Object> entry : body.entrySet()) {
			if (serverParameters.contains(entry.getKey()) && !ObjectChecker.isEmptyOrNull(entry.getValue())) {
				parameters.put(entry.getKey(), ObjectChecker.toStringOrEmpty(entry.getValue()));
			}
		}

		printReports(body, origin, parameters, tempPrintIdsWithPrinterName);
		return "done";
	}

	/**
	 * A web page (a request with an Origin) may only name a url on its own server.
	 */
	private void printReports(Map<String, Object> body, String origin, Map<String, String> parameters,
			List<Pair<String, String>> tempPrintIdsWithPrinterName) throws Exception {
		// Checked before any download, so an empty request fails without touching the network.
		if (ObjectChecker.isEmptyOrNull(tempPrintIdsWithPrinterName)) {
			throw new RuntimeException("You must provide one temp id at least");
		}
		String url = ObjectChecker.toStringOrEmpty(body.get("url"));
		// Appending a slash to both sides makes the match end on a path boundary. With origin O,
		// the url O or O/app passes, but Oxyz fails because Oxyz/ does not start with O/. Case is
		// ignored, and requests without an Origin header skip the check.
		if (origin != null && !(url + "/").toLowerCase().startsWith(origin.toLowerCase() + "/")) {
			throw new RuntimeException("The url " + url + " is not on the server of the calling page " + origin);
		}
		for (Pair<String, String> pair : tempPrintIdsWithPrinterName) {
			// The same map is reused, so each pass overwrites the previous id while the other
			// parameters stay.
			parameters.put("tempPrintId", pair.getX());
			File file = downloadFile(createGetRequest(url + "/servqrep", new HashMap<>(), parameters));
			JasperPrint jasperPrint;
			try (ObjectInputStream in = new ContextClassLoaderObjectInputStream(DefaultJasperReportsContext.getInstance(),
					new BufferedInputStream(new FileInputStream(file)))) {
				in.setObjectInputFilter(REPORT_CLASSES);
				jasperPrint = (JasperPrint) in.readObject();
			} finally {
				// Deletes the temp file whether reading succeeded or failed.
				file.delete();
			}
			if (jasperPrint != null && !ObjectChecker.isEmptyOrNull(jasperPrint.getPages())) {
				PrinterUtils.instance().printReportToPrinter(jasperPrint, pair.getY());
			}
		}
	}

	@CrossOrigin
	@PostMapping("/namaPrint")
	public String namaPrint(@RequestBody String json,
			@RequestHeader(value = "Origin", required = false) String origin) throws Exception {
		Map<String, String> parameters = new HashMap<>();
		Map<String, Object> body = new ObjectMapper().readValue(json, Map.class);
		List<Pair<String, String>> tempPrintIdsWithPrinterName = new ArrayList<>();
		handleNamaRequest(tempPrintIdsWithPrinterName, body);
		// Unlike print, this forwards every non-empty body entry, each turned into its string
		// form.
		for (Map.Entry<String, Object> entry : body.entrySet()) {
			if (!ObjectChecker.isEmptyOrNull(entry.getValue())) {
				parameters.put(entry.getKey(), ObjectChecker.toStringOrEmpty(entry.getValue()));
			}
		}

		printReports(body, origin, parameters, tempPrintIdsWithPrinterName);
		return "done";
	}

	@SuppressWarnings("unchecked")
	private void handleNamaRequest(List<Pair<String, String>> tempPrintIdsWithPrinterName, Map<String, Object> body) {
		// Expects printParams to be a list of maps. Any other value yields no pairs, which
		// printReports then rejects.
		Object printParams = body.get("printParams");
		if (!(printParams instanceof List<?>)) {
			return;
		}
		List<Map<String, String>> params = (List<Map<String, String>>) printParams;
		for (Map<String, String> param : params) {
			// Entries without a tempPrintId are skipped, and an absent printerName becomes null.
			if (ObjectChecker.isEmptyOrNull(param.get("tempPrintId"))) {
				continue;
			}
			tempPrintIdsWithPrinterName.add(new Pair<String, String>(param.get("tempPrintId"), param.get("printerName")));
		}
	}

	private void handleQueueAppRequest(List<Pair<String, String>> tempPrintIdsWithPrinterName,
			Map<String, Object> body) {
		Object tempPrintId = body.get("tempPrintId");
		if (ObjectChecker.isEmptyOrNull(tempPrintId)) {
			return;
		}
		tempPrintIdsWithPrinterName.add(new Pair<String, String>(ObjectChecker.toStringOrEmpty(tempPrintId), null));
	}

}

/*
 * Stand-in for the ERP's report endpoint, /servqrep, that the printing server fetches reports
 * from. It is not the ERP's code.
 *
 *   java -cp "printingserver/target/lib/*" stubs/ReportServer.java [PORT]
 *
 * On loopback (port 8080 unless given), GET /servqrep?tempPrintId=ID[&fileName=NAME...] answers a
 * serialized one-page JasperPrint, built with the JasperReports API, whose text carries the
 * tempPrintId and fileName it was asked for. A request without tempPrintId, or for another path,
 * gets an error status.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRSaver;

public class ReportServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ReportServer::answer);
		server.start();
		System.out.println("Report stand-in on http://localhost:" + port + "/servqrep");
	}

	static void answer(HttpExchange exchange) throws IOException {
		try (exchange) {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			String tempPrintId = query.get("tempPrintId");
			if (!exchange.getRequestURI().getPath().endsWith("/servqrep") || tempPrintId == null || tempPrintId.isBlank()) {
				send(exchange, 404, "Unknown report request".getBytes(StandardCharsets.UTF_8));
				return;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			JRSaver.saveObject(report("tempPrintId: " + tempPrintId + ", fileName: " + query.getOrDefault("fileName", "")), bytes);
			send(exchange, 200, bytes.toByteArray());
		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A one-page report with the text as its title.
	 */
	static JasperPrint report(String text) throws JRException {
		JasperDesign design = new JasperDesign();
		design.setName("servqrep");
		design.setPageWidth(595);
		design.setPageHeight(842);
		design.setColumnWidth(555);
		design.setLeftMargin(20);
		design.setRightMargin(20);
		design.setTopMargin(20);
		design.setBottomMargin(20);
		JRDesignStaticText title = new JRDesignStaticText();
		title.setText(text);
		title.setWidth(555);
		title.setHeight(40);
		title.setFontSize(16f);
		JRDesignBand band = new JRDesignBand();
		band.setHeight(40);
		band.addElement(title);
		design.setTitle(band);
		return JasperFillManager.fillReport(JasperCompileManager.compileReport(design), new HashMap<>(), new JREmptyDataSource(1));
	}

	static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

/*
 * Stand-in for the online product search that GoodsBarcode asks (its address is the system
 * property "barcode.search.url"): a small working replacement server on this machine. It answers
 * GET .../products?...&q=<barcode> with {"items":[{"product":{"title":...}}]} for a code listed in
 * products.tsv beside it (code, tab, title), and with 404 and no body for an unknown code.
 *
 * Run: java -cp target/classes shoppingsearch.ProductSearchServer [port] [products file]
 */
package shoppingsearch;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ProductSearchServer {

	public static final String DEFAULT_PRODUCTS = "stubs/shoppingsearch/products.tsv";

	private final HttpServer server;

	public ProductSearchServer(int port, String productsFile) throws IOException {
		final Map<String, String> titles = new HashMap<String, String>();
		for (String line : Files.readAllLines(Paths.get(productsFile), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t", 2);
			if (fields.length == 2)
				titles.put(fields[0].trim(), fields[1].trim());
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String title = titles.get(param(exchange.getRequestURI().getRawQuery(), "q"));
			if (title == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = ("{\"items\":[{\"product\":{\"title\":\"" + title.replace("\\", "\\\\").replace("\"", "\\\"")
						+ "\"}}]}").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
			exchange.close();
		});
		server.start();
	}

	private static String param(String query, String name) {
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		return null;
	}

	/** The address to give GoodsBarcode through the system property "barcode.search.url". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/shopping/search/v1/public/products";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ProductSearchServer s = new ProductSearchServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
				args.length > 1 ? args[1] : DEFAULT_PRODUCTS);
		System.out.println("-Dbarcode.search.url=" + s.url());
	}
}

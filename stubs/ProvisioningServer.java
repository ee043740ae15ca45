// Stands in for the brand's provisioning server, which can't be had here: a small working server
// that answers the app's registration requests from the brands in brands.properties beside it.
// Start, from the project's root: java stubs/ProvisioningServer.java PORT (0 takes a free port); it prints the port it listens on.
// A request is a form-encoded POST (method, brandpin, username, password and the app's keys); the reply
// is <opxml> holding <status> and, for a known brand pin, that brand's settings. Unknown brand pin: status 1.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public class ProvisioningServer {
	static final String UNKNOWN_BRANDPIN = "1";

	public static void main(String[] args) throws Exception {
		Properties brands = new Properties();
		try (FileReader reader = new FileReader("stubs/brands.properties", StandardCharsets.UTF_8)) {
			brands.load(reader);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> answer(exchange, brands));
		server.start();
		System.out.println("Listening on port " + server.getAddress().getPort());
	}

	static void answer(HttpExchange exchange, Properties brands) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		String prefix = form.getOrDefault("brandpin", "") + ".";
		StringBuilder reply = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><opxml>");
		if (brands.getProperty(prefix + "status") == null) {
			element(reply, "status", UNKNOWN_BRANDPIN);
		}
		for (String name : new TreeSet<>(brands.stringPropertyNames())) {
			if (name.startsWith(prefix)) {
				element(reply, name.substring(prefix.length()), brands.getProperty(name));
			}
		}
		byte[] body = reply.append("</opxml>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static void element(StringBuilder reply, String name, String value) {
		reply.append('<').append(name).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;")).append("</").append(name).append('>');
	}
}

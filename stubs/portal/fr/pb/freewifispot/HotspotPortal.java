/*
 * Stand-in, for the tests only, for the servers the app talks to and that can't be had here: a
 * hotspot's web portal (a gateway holding one account), the pages the app's Internet check looks
 * for (perdu.com, m.google.fr) and the bug-report server (reports.example). It listens on
 * 127.0.0.1:80, and on 127.0.0.1:443 when it is given a key store; the test JVM maps those host
 * names to this machine through its hosts file (src/test/resources/hosts).
 */
package fr.pb.freewifispot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HotspotPortal implements HttpHandler {

	static final String REPORT_PATH = "/android/FreeWifiSpot/report_bug.php";

	private final String login, password, action;
	private volatile boolean loggedIn;
	private HttpServer http;
	private HttpsServer https;
	/** The login forms posted to the action, and the bug reports received, in order. */
	final List<Map<String, String>> logins = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** A gateway holding one account; its login form posts to action (a path, or a full URL). */
	HotspotPortal(String login, String password, String action) {
		this.login = login;
		this.password = password;
		this.action = action;
	}

	/** Starts http on port 80 and, with a PKCS12 key store (password "changeit"), https on 443. */
	HotspotPortal start(String keyStore) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", this);
		http.start();
		if (keyStore != null) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyStore)) {
				ks.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			// Only the key store's certificate is served, so clients get it in place of each named
			// host's own certificate.
			ssl.init(kmf.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", this);
			https.start();
		}
		return this;
	}

	void stop() {
		http.stop(0);
		if (https != null) {
			https.stop(0);
		}
	}

	/** As if the client had already logged in. */
	void open() {
		loggedIn = true;
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
		boolean post = "POST".equals(ex.getRequestMethod());
		Map<String, String> form = post ? form(ex.getRequestBody()) : null;
		String page;
		if (post && REPORT_PATH.equals(path)) {
			reports.add(form);
			page = "Report received";
		} else if (!loggedIn && post && action.endsWith(path)) {
			logins.add(form);
			loggedIn = login.equals(form.get("user")) && password.equals(form.get("pass"));
			page = loggedIn ? "<html><body>Bienvenue sur le hotspot</body></html>" : loginPage();
		} else if (!loggedIn) {
			page = loginPage();
		} else if (host.equals("perdu.com")) {
			// The real page for this host also has a preformatted line under the headings; only
			// the title and headings are served here.
			page = "<html><head><title>Vous Etes Perdu ?</title></head><body><h1>Perdu sur l'Internet ?</h1>"
					+ "<h2>Pas de panique, on va vous aider</h2></body></html>";
		} else if (host.equals("m.google.fr")) {
			page = "<html><head><title>Google&nbsp;Mobile</title></head><body></body></html>";
		} else {
			page = "<html><body>Bienvenue sur le hotspot</body></html>";
		}
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private String loginPage() {
		return "<html><head><title>Hotspot</title></head><body><h1>Connexion au hotspot</h1>"
				+ "<form method=\"post\" action=\"" + action + "\">"
				+ "<input type=\"text\" name=\"user\" value=\"\">"
				+ "<input type=\"password\" name=\"pass\" value=\"\">"
				+ "<input type=\"hidden\" name=\"token\" value=\"a1b2c3\">"
				+ "<input type=\"submit\" name=\"go\" value=\"Connexion\">"
				+ "</form></body></html>";
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}
}

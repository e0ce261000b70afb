// Stand-in for the scan-list/log upload and device-validation server the app talks to:
// POST https://upload-service.example/upload_scanlist.php (iscanlist.send_multimapping, iscanlist.uploadLog) on port 443,
// POST http://validation.example/upload_scanlist.php (iscanlist.validateMobileDevice)
// and POST http://uploads.example/upload_scanlist.php (iscanlist.registerMobileDevice), on port 80.
// Both ports serve the same handler; 443 uses the key and certificate in stubs/upload-service.p12 (PKCS12,
// password "changeit", CN upload-service.example, SANs for the three hosts), which clients must trust
// (the build passes it to the test JVM as -Djavax.net.ssl.trustStore).
// stubs/hosts maps those names to 127.0.0.1 (run the app or its tests with -Djdk.net.hosts.file=stubs/hosts).
//
// Run from the repository root:  java stubs/UploadServer.java [port] [usersFile] [dataDir]   (also starts 443)
// Defaults: port 80, stubs/users.txt (lines "user:password"), stubs/data (scan lists in lists/USER/, logs in logs/).
// Tests start it in the same JVM with UploadServer.start(port, usersFile, dataDir) (443: HTTPS) and stop it with stop(0).

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UploadServer {

	static final String BAD_LOGIN = "Error: Invalid username or password";
	static final String EMPTY_LIST = "Error: Product data is empty";
	static final String BAD_REQUEST = "Invalid request";
	static final String REG_REFUSED = "Error: Registration refused";

	static final Pattern METHOD = Pattern.compile("<methodName>(.*?)</methodName>");
	static final Pattern STRING = Pattern.compile("<string>(.*?)</string>", Pattern.DOTALL);

	static final String KEYSTORE = "stubs/upload-service.p12";
	static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	/** "https" or "http": how the last request came in. */
	static volatile String lastScheme;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		File users = new File(args.length > 1 ? args[1] : "stubs/users.txt");
		File data = new File(args.length > 2 ? args[2] : "stubs/data");
		start(port, users, data);
		start(443, users, data);
		System.out.println("UploadServer on 127.0.0.1:" + port + " and 443 (HTTPS), users " + users + ", data " + data);
	}

	/** Port 443 serves HTTPS with the key in KEYSTORE, any other port plain HTTP. */
	public static HttpServer start(int port, File usersFile, File dataDir) throws IOException {
		Map<String, String> users = readUsers(usersFile);
		InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
		HttpServer server = port == 443 ? httpsServer(addr) : HttpServer.create(addr, 0);
		server.createContext("/upload_scanlist.php", ex -> handle(ex, users, dataDir));
		server.start();
		return server;
	}

	static HttpsServer httpsServer(InetSocketAddress addr) throws IOException {
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, KEYSTORE_PASSWORD);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, KEYSTORE_PASSWORD);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(addr, 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			return server;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Reads "user:password" lines; blank lines and lines starting with # are skipped. */
	static Map<String, String> readUsers(File file) throws IOException {
		Map<String, String> users = new HashMap<String, String>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			int i = line.indexOf(':');
			if (line.startsWith("#") || i < 0)
				continue;
			users.put(line.substring(0, i), line.substring(i + 1));
		}
		return users;
	}

	static void handle(HttpExchange ex, Map<String, String> users, File dataDir) throws IOException {
		String value;
		lastScheme = ex instanceof HttpsExchange ? "https" : "http";
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String xml = new String(body, StandardCharsets.UTF_8);
			Matcher m = METHOD.matcher(xml);
			String method = m.find() ? m.group(1) : "";
			if (!"POST".equals(ex.getRequestMethod()))
				value = string(BAD_REQUEST);
			else if ("iscanlist.uploadLog".equals(ex.getRequestHeaders().getFirst("Isl-Methodname")))
				value = uploadLog(ex.getRequestHeaders(), body, users, dataDir);
			else if (method.equals("iscanlist.send_multimapping"))
				value = sendMultimapping(strings(xml), users, dataDir);
			else if (method.equals("iscanlist.validateMobileDevice"))
				value = validateMobileDevice(strings(xml), users);
			else if (method.equals("iscanlist.registerMobileDevice"))
				value = string(REG_REFUSED); // a licence service: never hands out a key
			else
				value = string(BAD_REQUEST);
		} catch (IllegalArgumentException e) {
			// bad Base64 or a bad Isl-Filesize
			value = string(BAD_REQUEST);
		}
		byte[] reply = ("<?xml version=\"1.0\"?><methodResponse><params><param>" + value
				+ "</param></params></methodResponse>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		ex.sendResponseHeaders(200, reply.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply);
		out.close();
	}

	/**
	 * Params: user, password, list name, [["","",""], ["products", columns, rows, files]], btsn, list id.
	 * Columns are Base64 names joined by ","; rows are Base64 cells joined by "," each ending in ";".
	 * The list is stored as lists/USER/LISTNAME.csv, columns on the first line.
	 */
	static String sendMultimapping(List<String> s, Map<String, String> users, File dataDir) throws IOException {
		String user = decode(get(s, 0));
		if (!decode(get(s, 1)).equals(users.get(user)))
			return string(BAD_LOGIN);
		String listName = decode(get(s, 2));
		String rows = decode(get(s, 8));
		if (rows.isEmpty())
			return string(EMPTY_LIST);

		StringBuilder csv = new StringBuilder();
		csv.append(csvLine(decode(get(s, 7)).split(","))).append("\n");
		int count = 0;
		for (String row : rows.split(";")) {
			csv.append(csvLine(row.split(",", -1))).append("\n");
			count++;
		}
		File dir = new File(dataDir, "lists/" + safeName(user));
		dir.mkdirs();
		File file = new File(dir, safeName(listName) + ".csv");
		Files.write(file.toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
		System.out.println("send_multimapping: " + count + " rows from " + decode(get(s, 10)) + " stored in " + file);
		return string("OK: " + count + " rows stored");
	}

	/** Decodes each Base64 cell and joins them as one CSV line. */
	static String csvLine(String[] cells) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < cells.length; i++) {
			String cell = decode(cells[i]);
			if (cell.contains(",") || cell.contains("\"") || cell.contains("\n"))
				cell = "\"" + cell.replace("\"", "\"\"") + "\"";
			line.append(i > 0 ? "," : "").append(cell);
		}
		return line.toString();
	}

	/** The zip is the body; Isl-* headers carry the account and file name in Base64 and the size in decimal. */
	static String uploadLog(Headers h, byte[] body, Map<String, String> users, File dataDir) throws IOException {
		String login = decode(h.getFirst("Isl-Login"));
		if (!decode(h.getFirst("Isl-Password")).equals(users.get(login)))
			return string(BAD_LOGIN);
		if (Long.parseLong(h.getFirst("Isl-Filesize")) != body.length)
			return string("Wrong file size.");
		File dir = new File(dataDir, "logs");
		dir.mkdirs();
		File file = new File(dir, safeName(decode(h.getFirst("Isl-Filename"))));
		Files.write(file.toPath(), body);
		System.out.println("uploadLog: " + body.length + " bytes from " + decode(h.getFirst("Isl-Username")) + " ("
				+ decode(h.getFirst("Isl-Device")) + ", " + decode(h.getFirst("Isl-Application-Name")) + ") stored in " + file);
		return "<value>OK</value>";
	}

	/**
	 * Params: version, user, password, device name, device type, device address (all but the version in Base64).
	 * The online licence check is never granted here: a known account gets a refusal, never "success".
	 */
	static String validateMobileDevice(List<String> s, Map<String, String> users) {
		if (!decode(get(s, 2)).equals(users.get(decode(get(s, 1)))))
			return string(BAD_LOGIN);
		return string("Device not registered: " + decode(get(s, 3)) + " " + decode(get(s, 4)) + " " + decode(get(s, 5)));
	}

	/** The text of every <string> element, in order. */
	static List<String> strings(String xml) {
		List<String> list = new ArrayList<String>();
		Matcher m = STRING.matcher(xml);
		while (m.find())
			list.add(m.group(1));
		return list;
	}

	static String get(List<String> list, int i) {
		return i < list.size() ? list.get(i) : "";
	}

	static String decode(String b64) {
		if (b64 == null)
			return "";
		return new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
	}

	/** Keeps a name from the request inside its folder. */
	static String safeName(String name) {
		name = new File(name).getName();
		return name.isEmpty() || name.equals("..") ? "unnamed" : name;
	}

	static String string(String text) {
		return "<value><string>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</string></value>";
	}
}

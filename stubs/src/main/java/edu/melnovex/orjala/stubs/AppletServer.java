/*
 * Stand-in for the web application that serves the applets' page, which is not part of this
 * project. It answers what FileManager, FileManagerSecure and ProgressBar send, from a folder on
 * disk, on the JDK's own HTTP server:
 *   POST /app/manager   the file managers' calls (getTypes, getdirs, getfiles, updateFile)
 *   PUT  /app/PATH      FileManagerSecure's upload into the folder
 *   GET  /app/PATH      a file of the folder (previews, and status.txt that ProgressBar polls)
 *   GET  /icon.png      a blank placeholder icon for every file
 *   GET  /NAME.jar      the applet jar NAME/target/NAME.jar of the project
 *   GET  /APPLET.jnlp   a descriptor that starts FileManager, FileManagerSecure or ProgressBar
 * The data types come from types.txt (lines "objectClass:type:description"); file links are kept
 * in memory while it runs.
 */
package edu.melnovex.orjala.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AppletServer implements HttpHandler {

	/** The applets' page: urlPath and status are relative to it. */
	public static final String PAGE = "/app/";
	private static final String MANAGER = "manager";
	private static final String ICON = "/icon.png";
	/** Applet name to "jar module:main class". */
	private static final Map<String, String> APPLETS = Map.of(
			"FileManager", "001_applet:edu.melnovex.orjala.cyanos.applet.FileManager",
			"FileManagerSecure", "001_applet:edu.melnovex.orjala.cyanos.applet.FileManagerSecure",
			"ProgressBar", "002_progressbar:edu.melnovex.orjala.progressbar.ProgressBar");

	private final Path folder;
	private final Path projectDir;
	private final List<String> types;
	private final byte[] icon;
	/** "objectClass|objectID|path" to {description, type}. */
	private final Map<String, String[]> links = new ConcurrentHashMap<String, String[]>();

	AppletServer(Path folder, Path projectDir) throws IOException {
		this.folder = folder;
		this.projectDir = projectDir;
		try (InputStream in = AppletServer.class.getResourceAsStream("/types.txt")) {
			this.types = List.of(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
		this.icon = png.toByteArray();
	}

	/**
	 * Serves folder at host:port (port 0 takes a free one); jars come from projectDir.
	 */
	public static HttpServer start(Path folder, Path projectDir, String host, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", new AppletServer(folder, projectDir));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/**
	 * Usage: java [-Dstubs.host=localhost] [-Dstubs.port=8080] [-Dstubs.applets=.] -jar stubs.jar FOLDER
	 */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Paths.get(args[0]), Paths.get(System.getProperty("stubs.applets", ".")),
				System.getProperty("stubs.host", "localhost"), Integer.getInteger("stubs.port", 8080));
		System.out.println("Serving " + args[0] + " on port " + server.getAddress().getPort());
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		try {
			if (method.equals("POST") && path.equals(PAGE + MANAGER)) {
				call(ex, form(ex));
			} else if (method.equals("PUT") && path.startsWith(PAGE)) {
				// The applet sends the folder path with doubled slashes; resolve drops them.
				Path target = resolve(path.substring(PAGE.length()));
				byte[] body = ex.getRequestBody().readAllBytes();
				boolean existed = Files.exists(target);
				if (!existed)
					Files.write(target, body);
				answer(ex, existed ? 200 : 201, "text/plain", new byte[0]);
			} else if (path.startsWith(PAGE)) {
				Path file = resolve(path.substring(PAGE.length()));
				answer(ex, 200, URLConnection.guessContentTypeFromName(file.toString()), Files.readAllBytes(file));
			} else if (path.equals(ICON)) {
				answer(ex, 200, "image/png", icon);
			} else if (path.endsWith(".jar")) {
				String name = path.substring(1, path.length() - 4);
				answer(ex, 200, "application/java-archive",
						Files.readAllBytes(projectDir.resolve(name).resolve("target").resolve(name + ".jar")));
			} else if (path.endsWith(".jnlp") && APPLETS.containsKey(path.substring(1, path.length() - 5))) {
				answer(ex, 200, "application/x-java-jnlp-file",
						jnlp(path.substring(1, path.length() - 5), ex.getRequestHeaders().getFirst("Host")));
			} else {
				answer(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			answer(ex, 404, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private void call(HttpExchange ex, Map<String, String> form) throws IOException {
		if (form.containsKey("getTypes")) {
			String prefix = form.get("objectClass") + ":";
			text(ex, types.stream().filter(t -> t.startsWith(prefix)).map(t -> t.substring(prefix.length())));
		} else if (form.containsKey("getdirs")) {
			text(ex, list(form.get("path"), true).stream().map(p -> p.getFileName().toString()));
		} else if (form.containsKey("getfiles")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<files>\n");
			for (Path file : list(form.get("path"), false)) {
				String url = folder.relativize(file).toString();
				xml.append("<file").append(attr("filename", file.getFileName().toString()))
						.append(attr("size", String.valueOf(Files.size(file))))
						.append(attr("icon", ICON)).append(attr("url", url));
				String[] link = links.get(key(form, url));
				// With a dataType, only files linked under that type count as linked.
				if (link != null && (form.get("dataType") == null || form.get("dataType").equals(link[1])))
					xml.append(attr("description", link[0])).append(attr("type", link[1]));
				xml.append("/>\n");
			}
			answer(ex, 200, "text/xml", xml.append("</files>\n").toString().getBytes(StandardCharsets.UTF_8));
		} else if (form.containsKey("updateFile")) {
			String key = key(form, folder.relativize(resolve(form.get("path"))).toString());
			if (form.containsKey("delete"))
				links.remove(key);
			else
				links.put(key, new String[] { form.get("desc"), form.get("dataType") });
			answer(ex, 200, "text/plain", new byte[0]);
		} else {
			answer(ex, 400, "text/plain", "Unknown call".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The real subfolders (dirs) or files of a folder path such as "//alpha/", by name. */
	private List<Path> list(String path, boolean dirs) throws IOException {
		try (Stream<Path> entries = Files.list(resolve(path))) {
			return entries.filter(p -> Files.isDirectory(p) == dirs).sorted().collect(Collectors.toList());
		}
	}

	/** A path below the folder; empty segments, as in "//alpha//x.png", are dropped. */
	private Path resolve(String path) {
		Path result = folder;
		for (String part : path.split("/"))
			if (!part.isEmpty() && !part.equals("."))
				result = result.resolve(part);
		return result;
	}

	private static String key(Map<String, String> form, String path) {
		return form.get("objectClass") + "|" + form.get("objectID") + "|" + path;
	}

	/** The form body: keys as sent, URL-decoded values, null for a bare key. */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] bits = pair.split("=", 2);
			form.put(bits[0], bits.length > 1 ? URLDecoder.decode(bits[1], StandardCharsets.UTF_8) : null);
		}
		return form;
	}

	private static String attr(String name, String value) {
		String escaped = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
		return " " + name + "=\"" + escaped + "\"";
	}

	private static String param(String name, String value) {
		return "\t\t<param name=\"" + name + "\" value=\"" + value + "\"/>\n";
	}

	private static byte[] jnlp(String applet, String host) {
		String[] jarAndClass = APPLETS.get(applet).split(":");
		String params = applet.equals("ProgressBar") ? param("status", "status.txt")
				: param("urlPath", MANAGER) + param("objclass", "strain") + param("objID", "1") + param("preview", "1");
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<jnlp spec=\"1.0+\" codebase=\"http://" + host + "/\">\n"
				+ "\t<information><title>" + applet + "</title><vendor>stubs</vendor></information>\n"
				+ "\t<resources><j2se version=\"1.6+\"/><jar href=\"" + jarAndClass[0] + ".jar\" main=\"true\"/></resources>\n"
				+ "\t<applet-desc name=\"" + applet + "\" main-class=\"" + jarAndClass[1] + "\" width=\"900\" height=\"500\""
				+ " documentbase=\"http://" + host + PAGE + "\">\n" + params + "\t</applet-desc>\n</jnlp>\n")
				.getBytes(StandardCharsets.UTF_8);
	}

	private static void text(HttpExchange ex, Stream<String> lines) throws IOException {
		answer(ex, 200, "text/plain", lines.map(line -> line + "\n").collect(Collectors.joining())
				.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}

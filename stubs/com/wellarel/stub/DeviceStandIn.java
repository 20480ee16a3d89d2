/*
 * Stand-in for the Wi-Fi hard-disk device (no such device exists here). A small HTTP server that
 * serves a folder of this machine as the device's disk, on port 80 (files and commands) and port
 * 8088 (settings pages), and answers only the requests the app makes. It has no radio: the access
 * points it "sees" are the ones it is given.
 *
 * Run it alone:  java stubs/com/wellarel/stub/DeviceStandIn.java <folder> [address]
 *                [--ap=name,security,channel,signal,key ...]
 * Tests start it in-process with start(root, address).
 */
package com.wellarel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceStandIn {

	/** One access point the device can see. */
	public static class AccessPoint {
		final String name, security, key;
		final int channel, signal;

		public AccessPoint(String name, String security, int channel, int signal, String key) {
			this.name = name;
			this.security = security;
			this.channel = channel;
			this.signal = signal;
			this.key = key;
		}
	}

	static final String HOME = "/etc_ro/web/.home/";

	private final File root;
	private final List<AccessPoint> accessPoints = new ArrayList<AccessPoint>();
	private final List<String> requests = new ArrayList<String>();
	private HttpServer files, settings;

	// its own values; LoadDefaultSettings puts the settings back to these
	private String model = "FJ21";
	private String firmwareVersion = "01010200";
	private boolean batteryLow = false;
	private String secondPartition = "";
	private String time = "", timeZone = "";
	private AccessPoint joined;

	public DeviceStandIn(File root) {
		this.root = root;
	}

	public static DeviceStandIn start(File root, String address) throws IOException {
		DeviceStandIn device = new DeviceStandIn(root);
		device.files = device.serve(address, 80);
		device.settings = device.serve(address, 8088);
		return device;
	}

	public static void main(String[] args) throws IOException {
		DeviceStandIn device = start(new File(args[0]), args.length > 1 && !args[1].startsWith("--") ? args[1] : "127.0.0.1");
		for (String arg : args) {
			if (arg.startsWith("--ap=")) {
				String[] f = arg.substring(5).split(",", 5);
				device.addAccessPoint(new AccessPoint(f[0], f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), f.length > 4 ? f[4] : ""));
			}
		}
		System.out.println("Device stand-in serving " + device.root.getAbsolutePath() + " on ports 80 and 8088");
	}

	public synchronized void addAccessPoint(AccessPoint ap) {
		accessPoints.add(ap);
	}

	public synchronized void setFirmwareVersion(String version) {
		firmwareVersion = version;
	}

	public synchronized void setBatteryLow(boolean low) {
		batteryLow = low;
	}

	public synchronized void setSecondPartition(String name) {
		secondPartition = name;
	}

	public synchronized String joinedAccessPoint() {
		return joined == null ? null : joined.name;
	}

	public synchronized String time() {
		return time;
	}

	/** Every request received so far, as path?query. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public void stop() {
		files.stop(0);
		settings.stop(0);
	}

	private HttpServer serve(String address, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, port);
			} catch (Exception e) {
				reply(exchange, 500, e.toString());
			}
		});
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange, int port) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		query = query == null ? "" : query;
		synchronized (this) {
			requests.add(path + (query.isEmpty() ? "" : "?" + query));
		}
		if (port == 8088) {
			settingsPage(exchange, path);
		} else if (path.startsWith("/.home/")) {
			File f = file(decode(path.substring("/.home/".length())));
			if (f.isFile()) {
				reply(exchange, 200, Files.readAllBytes(f.toPath()));
			} else {
				reply(exchange, 404, "not found");
			}
		} else if (path.equals("/cgi-bin/modelcheck.cgi")) {
			modelCheck(exchange, query);
		} else if (path.equals("/cgi-bin/settime.cgi")) {
			String[] f = query.split("&");
			synchronized (this) {
				time = f.length > 1 ? f[1] : "";
				timeZone = f.length > 3 ? f[3] : "";
			}
			reply(exchange, 200, "ok");
		} else if (path.equals("/cgi-bin/dir.cgi")) {
			list(exchange, decode(query));
		} else if (path.equals("/cgi-bin/fileaction.cgi")) {
			int amp = query.indexOf('&');
			String action = amp < 0 ? query : query.substring(0, amp);
			File f = file(decode(amp < 0 ? "" : query.substring(amp + 1)));
			boolean done = "create".equals(action) ? f.mkdirs() : "del".equals(action) && delete(f);
			reply(exchange, 200, done ? "ok" : "fail");
		} else if (path.equals("/cgi-bin/uploadfile.cgi")) {
			upload(exchange);
		} else if (path.equals("/cgi-bin/hddscan.cgi")) {
			reply(exchange, 200, "<BODY>\n" + secondPartition + "\n</BODY>");
		} else if (path.equals("/cgi-bin/control.cgi") && query.equals("cmd_power_off")) {
			reply(exchange, 200, "ok");
			new Thread(this::stop).start();
		} else if (path.equals("/cgi-bin/wireless.cgi")) {
			wireless(exchange, query);
		} else {
			reply(exchange, 404, "not found");
		}
	}

	private synchronized void modelCheck(HttpExchange exchange, String query) throws IOException {
		if (query.equals("cmd_get_version")) {
			reply(exchange, 200, firmwareVersion);
		} else if (query.equals(model)) {
			reply(exchange, 200, batteryLow ? "ok battery_low" : "ok");
		} else {
			reply(exchange, 200, "unknown model");
		}
	}

	private void list(HttpExchange exchange, String folder) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><DirList>");
		File[] entries = file(folder).listFiles();
		String prefix = HOME + (folder.isEmpty() || folder.endsWith("/") ? folder : folder + "/");
		for (File f : entries == null ? new File[0] : entries) {
			xml.append("<File><Path>").append(escape(prefix + f.getName())).append("</Path><Name>")
					.append(escape(f.getName())).append("</Name><Dir>").append(f.isDirectory() ? 1 : 0)
					.append("</Dir><Size>").append(f.isDirectory() ? 0 : f.length()).append("</Size><Date>")
					.append(escape(new Date(f.lastModified()).toString())).append("</Date></File>");
		}
		reply(exchange, entries == null ? 404 : 200, xml.append("</DirList>").toString());
	}

	/** Header lines (filename="<URL-encoded path>", filesize="<n>"), a blank line, then the bytes. */
	private void upload(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		int end = 0;
		while (end + 3 < body.length && !(body[end] == '\r' && body[end + 1] == '\n' && body[end + 2] == '\r' && body[end + 3] == '\n')) {
			end++;
		}
		String header = new String(body, 0, end, StandardCharsets.ISO_8859_1);
		int start = header.indexOf("filename=\"");
		if (start < 0 || end + 3 >= body.length) {
			reply(exchange, 400, "bad upload");
			return;
		}
		String name = header.substring(start + 10, header.indexOf('"', start + 10));
		File target = file(decode(name));
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), java.util.Arrays.copyOfRange(body, end + 4, body.length));
		reply(exchange, 200, "ok");
	}

	private void wireless(HttpExchange exchange, String query) throws IOException {
		String[] f = query.split("&");
		for (int i = 1; i < f.length; i++) {
			f[i] = decode(f[i]);
		}
		synchronized (this) {
			if (f[0].equals("get_site_survey") || f[0].equals("get_site_survey_fast")) {
				StringBuilder xml = new StringBuilder("<SiteSurvey>");
				for (AccessPoint ap : accessPoints) {
					xml.append("<AP><Name>").append(escape(ap.name)).append("</Name><Security>").append(escape(ap.security))
							.append("</Security><Channel>").append(ap.channel).append("</Channel><Signal>").append(ap.signal)
							.append("</Signal><Connected>").append(ap == joined ? 1 : 0).append("</Connected></AP>");
				}
				reply(exchange, 200, xml.append("</SiteSurvey>").toString());
			} else if (f[0].equals("apcli_connection") && f.length > 1) {
				// the key is the last field: a password, or a WEP key after its index
				String key = f.length > 4 ? f[f.length - 1] : "";
				joined = null;
				for (AccessPoint ap : accessPoints) {
					if (ap.name.equals(f[1]) && ap.key.equals(key)) {
						joined = ap;
					}
				}
				reply(exchange, 200, joined != null ? "ok" : "fail");
			} else if (f[0].equals("apcli_ip_status")) {
				int n = accessPoints.indexOf(joined) + 1;
				reply(exchange, 200, joined == null ? "<Status></Status>"
						: "<Status><IPAddr>192.168." + n + ".100</IPAddr><IPGateWay>192.168." + n + ".1</IPGateWay></Status>");
			} else if (f[0].equals("apcli_forget_connection")) {
				joined = null;
				reply(exchange, 200, "ok");
			} else {
				reply(exchange, 404, "not found");
			}
		}
	}

	private synchronized void settingsPage(HttpExchange exchange, String path) throws IOException {
		if (path.equals("/goform/LoadDefaultSettings")) {
			joined = null;
			time = "";
			timeZone = "";
			reply(exchange, 200, "ok");
			return;
		}
		String page = path.replaceFirst("^/wellarel/", "").replaceFirst("_for(Mac|Iphone)\\.asp$", "");
		String values;
		if (page.equals("status")) {
			values = "<p>Model: " + model + "</p><p>Firmware: " + firmwareVersion + "</p><p>Battery: "
					+ (batteryLow ? "low" : "good") + "</p>";
		} else if (page.equals("system")) {
			values = "<p>Time: " + time + "</p><p>Time zone: " + timeZone + "</p><p>Free space: " + root.getUsableSpace() + " bytes</p>";
		} else if (page.equals("network")) {
			values = "<p>Access point: " + (joined == null ? "none" : escape(joined.name)) + "</p>";
		} else if (page.equals("security")) {
			values = "<p>Security: " + (joined == null ? "none" : escape(joined.security)) + "</p>";
		} else {
			reply(exchange, 404, "not found");
			return;
		}
		reply(exchange, 200, "<html><body><h1>" + page + "</h1>" + values + "</body></html>");
	}

	private File file(String relative) {
		return new File(root, relative.replaceFirst("^/+", ""));
	}

	private static boolean delete(File f) {
		File[] children = f.listFiles();
		for (File child : children == null ? new File[0] : children) {
			delete(child);
		}
		return f.delete();
	}

	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}

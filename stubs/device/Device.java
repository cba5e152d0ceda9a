/*
 * A stand-in for the storage box (the device), for tests and tries on this machine only. It is
 * not the device's firmware: it serves a folder of this machine over WebDAV on 127.0.0.1:8081
 * under /webdav (Tomcat's WebdavServlet), and answers the device's JSON CGI API on 127.0.0.1:80
 * under /cgiv2/<category>?method=<command> behind HTTP Basic auth (user admin), from state kept
 * in memory. The access points that a bridge scan finds come from stubs/access-points.json.
 *
 * Start: mvn -q test-compile exec:java -Dexec.args="<folder> <admin password>"
 */
package device;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;

public class Device {
	public static final int WEBDAV_PORT = 8081;
	public static final int CGI_PORT = 80;

	private static Tomcat tomcat;
	private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("org.apache");

	// The device's state.
	static String adminPwd;
	static final Map<String, Object> system = new LinkedHashMap<String, Object>();
	static final Map<String, Object> wifi = new LinkedHashMap<String, Object>();
	static final Map<String, Object> apClient = new LinkedHashMap<String, Object>();
	static List<Map<String, Object>> accessPoints;
	static boolean scanned;

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "target/device-disk"), args.length > 1 ? args[1] : "admin");
		System.out.println("Device stand-in: WebDAV http://127.0.0.1:" + WEBDAV_PORT + "/webdav, CGI http://127.0.0.1:" + CGI_PORT + "/cgiv2");
		tomcat.getServer().await();
	}

	public static synchronized void start(File folder, String password) throws Exception {
		if (tomcat != null) return;
		LOG.setLevel(java.util.logging.Level.SEVERE);
		reset(password);
		new File(folder, "disk1").mkdirs();
		File base = Files.createTempDirectory("device-standin").toFile();

		tomcat = new Tomcat();
		tomcat.setBaseDir(base.getAbsolutePath());
		Connector webdav = new Connector();
		webdav.setPort(WEBDAV_PORT);
		webdav.setProperty("address", "127.0.0.1");
		tomcat.setConnector(webdav);
		Connector cgi = new Connector();
		cgi.setPort(CGI_PORT);
		cgi.setProperty("address", "127.0.0.1");
		tomcat.getService().addConnector(cgi);

		Context disk = tomcat.addContext("/webdav", folder.getAbsolutePath());
		Wrapper dav = Tomcat.addServlet(disk, "webdav", new PortOnly(WEBDAV_PORT, new WebdavServlet()));
		dav.addInitParameter("readonly", "false");
		dav.addInitParameter("listings", "true");
		disk.addServletMappingDecoded("/*", "webdav");

		Context api = tomcat.addContext("/cgiv2", base.getAbsolutePath());
		Tomcat.addServlet(api, "cgi", new PortOnly(CGI_PORT, new Cgi()));
		api.addServletMappingDecoded("/*", "cgi");

		tomcat.start();
		disk.getResources().setCachingAllowed(false);
	}

	public static synchronized void stop() throws Exception {
		if (tomcat == null) return;
		tomcat.stop();
		tomcat.destroy();
		tomcat = null;
	}

	static synchronized void reset(String password) throws IOException {
		adminPwd = password;
		system.clear();
		system.put("deviceName", "MBox");
		system.put("wanProtocol", "dhcp");
		system.put("wanIpAddress", "10.0.0.2");
		system.put("wanIpNetmask", "255.255.255.0");
		system.put("wanGateWay", "10.0.0.1");
		system.put("primDns", "10.0.0.1");
		system.put("secDns", "");
		wifi.clear();
		wifi.put("authType", "NONE");
		wifi.put("pwd", "");
		apClient.clear();
		apClient.put("apcliEnable", 0);
		apClient.put("ssid", "");
		String json = new String(Files.readAllBytes(Paths.get("stubs", "access-points.json")), StandardCharsets.UTF_8);
		accessPoints = new Gson().fromJson(json, new TypeToken<List<Map<String, Object>>>() {}.getType());
		scanned = false;
	}

	/** Serves its servlet on one port only. */
	static class PortOnly extends HttpServlet {
		private final int port;
		private final HttpServlet servlet;

		PortOnly(int port, HttpServlet servlet) {
			this.port = port;
			this.servlet = servlet;
		}

		@Override
		public void init() throws jakarta.servlet.ServletException {
			servlet.init(getServletConfig());
		}

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws jakarta.servlet.ServletException, IOException {
			if (req.getLocalPort() != port) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			servlet.service(req, resp);
		}
	}

	/** The CGI API: /cgiv2/<category>?method=<command>&name=value... */
	static class Cgi extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String expected = "Basic " + Base64.getEncoder().encodeToString(("admin:" + adminPwd).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(req.getHeader("Authorization"))) {
				resp.setHeader("WWW-Authenticate", "Basic realm=\"device\"");
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			int error;
			synchronized (Device.class) {
				error = command(String.valueOf(req.getPathInfo()).replace("/", ""), req.getParameter("method"), req, data);
			}
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			Map<String, Object> code = new LinkedHashMap<String, Object>();
			code.put("ErrorCode", error);
			reply.put("error", code);
			reply.put("data", data);
			resp.setContentType("application/json");
			resp.setCharacterEncoding("UTF-8");
			resp.getWriter().write(new Gson().toJson(reply));
		}
	}

	/** Runs one command; returns its ErrorCode (0 done, 1 unknown command). */
	static int command(String category, String method, HttpServletRequest req, Map<String, Object> data) {
		String key = category + "/" + method;
		switch (key) {
		case "system/getDeviceInfo":
			data.putAll(system);
			return 0;
		case "system/getDateTime":
			LocalDateTime now = LocalDateTime.now();
			data.put("year", now.getYear());
			data.put("month", now.getMonthValue());
			data.put("day", now.getDayOfMonth());
			data.put("hour", now.getHour());
			data.put("min", now.getMinute());
			return 0;
		case "system/getAdminPwd":
			data.put("pwd", adminPwd);
			return 0;
		case "system/setDeviceName":
			system.put("deviceName", req.getParameter("deviceName"));
			data.put("deviceName", system.get("deviceName"));
			data.put("needReboot", true);
			return 0;
		case "system/setAdminPwd":
			adminPwd = req.getParameter("pwd");
			data.put("needReboot", false);
			return 0;
		case "system/setWanInterface":
			system.put("wanProtocol", req.getParameter("wanProtocol"));
			if ("static".equals(req.getParameter("wanProtocol"))) {
				system.put("wanIpAddress", req.getParameter("ipAddress"));
				system.put("wanIpNetmask", req.getParameter("ipNetMask"));
				system.put("wanGateWay", req.getParameter("defaultGW"));
				system.put("primDns", req.getParameter("primDNS"));
				system.put("secDns", req.getParameter("secDNS"));
			}
			data.put("needReboot", true);
			return 0;
		case "system/reboot":
			data.put("needReboot", false);
			return 0;
		case "wifi/getWifiInfo":
			data.putAll(wifi);
			return 0;
		case "wifi/setWifiSecurity":
			wifi.put("authType", req.getParameter("authType"));
			wifi.put("pwd", req.getParameter("pwd"));
			data.put("needReboot", true);
			return 0;
		case "wifi/getApClientInfo":
			data.putAll(apClient);
			return 0;
		case "wifi/startAPScan":
			scanned = true;
			data.put("needReboot", false);
			return 0;
		case "wifi/stopAPScan":
			scanned = false;
			data.put("needReboot", false);
			return 0;
		case "wifi/getAPList":
			data.put("apList", scanned ? accessPoints : new java.util.ArrayList<Object>());
			return 0;
		case "wifi/setApClient":
			boolean enable = "1".equals(req.getParameter("apcliEnable"));
			apClient.put("apcliEnable", enable ? 1 : 0);
			if (enable) {
				for (String name : new String[] { "ssid", "channel", "security", "pwd", "extCh", "wifiMode" }) {
					apClient.put(name, req.getParameter(name));
				}
				setSaved(req.getParameter("ssid"), true);
			}
			data.put("needReboot", true);
			return 0;
		case "wifi/removeSavedSsid":
			setSaved(req.getParameter("ssid"), false);
			data.put("needReboot", false);
			return 0;
		default:
			return 1;
		}
	}

	private static void setSaved(String ssid, boolean saved) {
		for (Map<String, Object> ap : accessPoints) {
			if (ap.get("ssid").equals(ssid)) ap.put("saved", saved);
		}
	}
}

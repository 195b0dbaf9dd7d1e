/*
 * Starts the WurflExample web app in embedded Jetty on a free port and checks it over HTTP. The
 * context listener must load the device database with its patch and remove it on stop. The /public
 * servlet must redirect wireless devices to the mobile site and keep their choice in a mobile
 * cookie, while crawlers and desktops get their device id in the body. All tests share one server,
 * and the listener test starts and stops its own.
 */
package pl.welrelix.egov.wurfl;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.sourceforge.wurfl.core.WURFLHolder;
import net.sourceforge.wurfl.core.web.WurflWebConstants;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EGovWurflManagerTest {

	private static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1";
	private static final String DESKTOP = "Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0";

	private static Server server;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets Jetty pick a free port, which is read back from the first connector.
		server = WurflExample.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/** Status, Set-Cookie headers, Location and body of a GET of /public with the given query, user agent and cookie. */
	private static String get(String query, String userAgent, String cookie) throws Exception {
		int port = ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/public" + query).openConnection();
		// Redirects are not followed, so the 302 status, its cookie and its Location can be
		// checked.
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("User-Agent", userAgent);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		// Only the first Set-Cookie header is reported, or '-' when there is none. The body is
		// read only on status 200, and a missing Location prints as null.
		List<String> cookies = c.getHeaderFields().get("Set-Cookie");
		String body = c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes(), "UTF-8").trim() : "";
		return c.getResponseCode() + " " + (cookies == null ? "-" : cookies.get(0)) + " " + c.getHeaderField("Location") + " " + body;
	}

	@Test
	void listenerLoadsTheDeviceDatabaseWithItsPatchAndDropsItOnStop() throws Exception {
		Server app = WurflExample.start(0);
		ServletContextHandler context = (ServletContextHandler) app.getHandler();
		WURFLHolder holder = (WURFLHolder) context.getServletContext().getAttribute(WurflWebConstants.WURFL_HOLDER_KEY);
		// The model name comes from the patch, which shows that the patch was applied on load.
		assertEquals("iPhone (patched)", holder.getWURFLManager().getDeviceForRequest(IPHONE).getCapability("model_name"));
		app.stop();
		// Stopping the server removes the holder from the servlet context.
		assertNull(context.getServletContext().getAttribute(WurflWebConstants.WURFL_HOLDER_KEY));
	}

	@Test
	void wirelessDevicesGoToTheMobileSiteUntilTheyAskForTheDesktop() throws Exception {
		String port = ":" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
		// An iPhone with no cookie gets mobile=y and a redirect to /mobile/.
		assertEquals("302 mobile=y; Path=/ http://localhost" + port + "/mobile/ ", get("", IPHONE, null));
		// ?mobile=n sets mobile=n and redirects to the root, even over an existing mobile=y
		// cookie.
		assertEquals("302 mobile=n; Path=/ http://localhost" + port + "/ ", get("?mobile=n", IPHONE, null));
		assertEquals("302 mobile=n; Path=/ http://localhost" + port + "/ ", get("?mobile=n", IPHONE, "mobile=y"));
		// an existing cookie is changed only by mobile=n
		assertTrue(get("?mobile=y", IPHONE, "mobile=n").startsWith("200 mobile=n null apple_iphone_ver1 Mozilla/5.0 (iPhone; U;"));
		// With mobile=y already set, the redirect still happens, and the Set-Cookie it sends has
		// no Path attribute.
		assertEquals("302 mobile=y http://localhost" + port + "/mobile/ ", get("", IPHONE, "mobile=y"));
		// Android and Opera Mini agents are also treated as wireless.
		for (String phone : new String[] { "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36",
				"Opera/9.80 (J2ME/MIDP; Opera Mini/7.1.32052/29.3417; U; en) Presto/2.8.119 Version/11.10" }) {
			assertTrue(get("", phone, null).startsWith("302 mobile=y"), phone);
		}
		// no cookie and no redirect for other devices
		assertTrue(get("", "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)", null).startsWith("200 - null generic_web_crawler"));
		assertTrue(get("", DESKTOP, null).startsWith("200 - null generic_web_browser Mozilla/5.0"));
		// A mobile=y cookie sets nothing and redirects nothing for a desktop browser.
		assertTrue(get("?mobile=n", DESKTOP, "mobile=y").startsWith("200 - null generic_web_browser"));
	}
}

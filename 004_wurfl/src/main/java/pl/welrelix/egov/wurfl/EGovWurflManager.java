package pl.welrelix.egov.wurfl;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sourceforge.wurfl.core.Device;
import net.sourceforge.wurfl.core.WURFLHolder;
import net.sourceforge.wurfl.core.WURFLManager;
import net.sourceforge.wurfl.core.web.WurflWebConstants;

import org.apache.log4j.Logger;

/**
 * 
 * This class handle all wurfl implementation We have to instantiate it from any servlet using WurflServletContextListener
 */

public class EGovWurflManager {

	// singleton of the manager
	private static EGovWurflManager instance = null;

	private static WURFLManager wurfl = null;

	private static String COOKIE_NAME = "mobile";
	private static Logger log = Logger.getLogger(EGovWurflManager.class);

	private EGovWurflManager() {

	}

	/**
	 * init wurfl from the servlet-context
	 * 
	 * @param ctx
	 */
	public final static void init(ServletContext ctx) {

		// Only the first call does any work; later calls are ignored, even with a different
		// context.
		if (instance == null) {
			instance = new EGovWurflManager();

			// The context listener stores the engine under this key, so it must run before this
			// call.
			WURFLHolder holder = (WURFLHolder) ctx.getAttribute(WurflWebConstants.WURFL_HOLDER_KEY);

			wurfl = holder.getWURFLManager();
		}

	}

	/**
	 * get instance
	 * 
	 * @return
	 */
	public static EGovWurflManager getInstance() {
		// Returns null until init has been called.
		return instance;
	}

	/**
	 * get device for current request
	 * 
	 * @param request
	 * @return
	 */
	public Device getDevice(final HttpServletRequest request) {
		return wurfl.getDeviceForRequest(request);

	}

	public String getUserAgent(Device device) {
		return device.getUserAgent();
	}

	/**
	 * Sets the "mobile" cookie for wireless devices and redirects between the
	 * desktop and the mobile version.
	 * 
	 * @param request
	 * @param response
	 */
	public void mobileRedirectRequest(HttpServletRequest request, HttpServletResponse response) {
		boolean isMobile = true;
		String servletPath = request.getServletPath();
		String mobile = request.getParameter("mobile");
		// With no parameter, the default "y" means a new cookie starts in mobile mode.
		if (mobile == null) {
			mobile = "y";
		}
		Device device = getDevice(request);
		log.debug("### device: " + device);

		log.debug("### device id: " + device.getId() + "::" + device.getUserAgent());

		boolean isWireless = false;
		if (device != null && device.getId() != null) {
			// Only the text "true", in any case, gives true; a missing capability gives false.
			isWireless = Boolean.valueOf(device.getCapability("is_wireless_device"));

		}

		if (!isWireless) {
			isMobile = false;
		}

		// Non-wireless devices get neither a cookie nor a redirect.
		if (isMobile) {

			Cookie cookie = null;

			// check if cookie exists
			Cookie[] cookies = request.getCookies();
			int length = 0;
			if (cookies != null) {
				length = cookies.length;
			}
			// With duplicate cookies of this name, the last one wins.
			for (int i = 0; i < length; i++) {
				if (cookies[i].getName().equals(COOKIE_NAME)) {
					cookie = cookies[i];
				}
			}

			// An existing cookie is changed only by mobile=n; mobile=y never switches it back.
			if (cookie == null) {
				// no cookie

				cookie = new Cookie(COOKIE_NAME, mobile);
				cookie.setPath("/");
			} else {
				// cookie exists
				if (mobile.equals("n")) {
					// is mobile and $mobile = n means we have to get to the
					// 'desktop' version
					// so we set cookie
					cookie.setPath("/");
					cookie.setValue("n");
				}
			}
			response.addCookie(cookie);
			// redirect
			if (servletPath.equals("/public") && !cookie.getValue().equals("n")) {

				try {

					// With context path "/egov" this gives "/egov/mobile/".
					String link = request.getContextPath() + "/mobile/";

					log.debug("### redirection link=" + link);

					response.addCookie(cookie);

					response.sendRedirect(link);

				} catch (IOException e) {
					e.printStackTrace();
				}

			} else if (mobile.equals("n")) {
				// mobile=n sends the device to the context root, e.g. "/egov/".
				try {

					String link = request.getContextPath() + "/";

					log.debug("### redirection link=" + link);

					response.sendRedirect(link);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}
}

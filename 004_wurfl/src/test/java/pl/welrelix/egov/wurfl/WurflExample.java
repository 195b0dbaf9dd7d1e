package pl.welrelix.egov.wurfl;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sourceforge.wurfl.core.Device;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import pl.welrelix.egov.wurfl.web.EgovWURFLServletContextListener;

/**
 * README example: a web app in embedded Jetty with EgovWURFLServletContextListener and, at /public,
 * a servlet that sends wireless devices to the mobile site and tells the others their device.
 * The port is the first argument, 8080 by default.
 */
public class WurflExample {

	public static Server start(int port) throws Exception {
		ServletContextHandler context = new ServletContextHandler();
		context.addEventListener(new EgovWURFLServletContextListener());
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				EGovWurflManager.init(getServletContext());
				EGovWurflManager manager = EGovWurflManager.getInstance();
				manager.mobileRedirectRequest(req, resp);
				if (!resp.isCommitted()) {
					Device device = manager.getDevice(req);
					resp.getWriter().println(device.getId() + " " + manager.getUserAgent(device));
				}
			}
		}), "/public");
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).join();
	}
}

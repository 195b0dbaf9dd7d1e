/*
 * Builds a WURFL engine when the web application starts, from a main device file and a patch file
 * found on the classpath. It stores the engine as a servlet-context attribute under the holder
 * key, where EGovWurflManager.init later reads it, so this listener must run before init is
 * called. The attribute is removed on shutdown.
 */
package pl.welrelix.egov.wurfl.web;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import net.sourceforge.wurfl.core.GeneralWURFLEngine;
import net.sourceforge.wurfl.core.web.WurflWebConstants;

import org.apache.commons.lang.StringUtils;

public class EgovWURFLServletContextListener implements ServletContextListener, WurflWebConstants {
      static final String wurflMain = "pl/welrelix/egov/resources/wurfl/wurfl.xml";
      static final String wurflPatch = "pl/welrelix/egov/resources/wurfl/patch_1.xml";
      private final String wurflHolderContextKey = WURFL_HOLDER_KEY;

      public void contextInitialized(final ServletContextEvent servletContextEvent) {
            final ServletContext servletContext = servletContextEvent.getServletContext();
            String mainPath = "";
            String patchesPath = "";
            // A failure in either lookup is only printed, and that path keeps its empty default.
            try {
                  mainPath = EgovWURFLServletContextListener.class.getClassLoader().getResource(wurflMain).toURI().toString();
                  patchesPath = StringUtils.defaultString(EgovWURFLServletContextListener.class.getClassLoader().getResource(wurflPatch).toURI().toString());
            } catch (Exception e) {
                  e.printStackTrace();
            }
            GeneralWURFLEngine engine;
            // Patch paths are split on spaces or commas, so "a.xml,b.xml" gives two entries; an
            // empty patch path falls back to the main-file-only constructor.
            if (!StringUtils.isEmpty(patchesPath)) {
                  String[] patchesPathArray = StringUtils.split(patchesPath, " ,");
                  engine = new GeneralWURFLEngine(mainPath, patchesPathArray);
            } else {
                  engine = new GeneralWURFLEngine(mainPath);
            }
            // This key is the one EGovWurflManager.init casts to WURFLHolder.
            servletContext.setAttribute(this.wurflHolderContextKey, engine);
      }

      public void contextDestroyed(final ServletContextEvent servletContextEvent) {
            final ServletContext servletContext = servletContextEvent.getServletContext();
            servletContext.removeAttribute(this.wurflHolderContextKey);
      }
}

package net.sourceforge.wurfl.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import net.sourceforge.wurfl.core.resource.WURFLResource;
import net.sourceforge.wurfl.core.resource.WURFLResources;
import net.sourceforge.wurfl.core.resource.XMLResource;

/**
 * Stand-in for the engine class of a later WURFL API, which no registry serves: a WURFLHolder with
 * that class's constructors, handing on to the served 1.3.1.1 CustomWURFLHolder. It opens each
 * URL itself, since 1.3.1.1's XMLResource cannot read jar: URLs.
 */
public class GeneralWURFLEngine extends CustomWURFLHolder {

    public GeneralWURFLEngine(String mainPath) {
	super(open(mainPath));
    }

    public GeneralWURFLEngine(String mainPath, String[] patchPaths) {
	super(open(mainPath), patches(patchPaths));
    }

    private static WURFLResources patches(String[] patchPaths) {
	WURFLResources patches = new WURFLResources();
	for (String path : patchPaths) {
	    patches.add(open(path));
	}
	return patches;
    }

    private static WURFLResource open(String path) {
	try {
	    InputStream in = URI.create(path).toURL().openStream();
	    return new XMLResource(in);
	} catch (IOException e) {
	    throw new WURFLRuntimeException("Cannot read " + path, e);
	}
    }
}

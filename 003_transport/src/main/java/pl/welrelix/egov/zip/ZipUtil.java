package pl.welrelix.egov.zip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads the text files of a zip archive as lines.
 */
public class ZipUtil {

	/**
	 * Returns each file of the archive under its entry name, as its lines, in the order they are
	 * stored.
	 */
	public static HashMap<String, ArrayList<String>> getAllEntries(InputStream in, String charsetName) throws IOException {
		HashMap<String, ArrayList<String>> entries = new LinkedHashMap<String, ArrayList<String>>();
		ZipInputStream zip = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			if (!entry.isDirectory()) {
				entries.put(entry.getName(), readLines(zip, charsetName));
			}
		}
		zip.close();
		return entries;
	}

	/**
	 * Returns the lines of all files of the archive, in the order they are stored.
	 */
	public static ArrayList<String> zipToString(InputStream in, String charsetName) throws IOException {
		ArrayList<String> lines = new ArrayList<String>();
		for (ArrayList<String> entryLines : getAllEntries(in, charsetName).values()) {
			lines.addAll(entryLines);
		}
		return lines;
	}

	/** Reads the current entry to its end. */
	private static ArrayList<String> readLines(ZipInputStream zip, String charsetName) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(zip, charsetName));
		ArrayList<String> lines = new ArrayList<String>();
		String line;
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
		return lines;
	}
}

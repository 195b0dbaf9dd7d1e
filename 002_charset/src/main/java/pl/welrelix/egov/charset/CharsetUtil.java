/*
 * Rewrites the eighteen Polish diacritic letters in a string, either as percent-escaped ISO-8859-2
 * byte codes or as their plain base letters, and holds charset name constants. Each method is a
 * chain of separate literal replacements, upper case first, then lower case.
 */
package pl.welrelix.egov.charset;

public class CharsetUtil {

	/**
	 * Names accepted by Java charset lookup such as Charset.forName or String.getBytes; the Cp
	 * names are Java's aliases for Windows and DOS code pages.
	 */
	public static final String CP_1250 = "Cp1250";
	public static final String UTF_8 = "UTF-8";
	public static final String ISO_8859_1 = "ISO-8859-1";
	public static final String ISO_8859_2 = "ISO-8859-2";
	public static final String CP_1252 = "Cp1252";
	public static final String CP_850 = "Cp850";
	
	/**
	 * Null passes through unchanged. Each letter becomes % followed by its hex ISO-8859-2 code,
	 * e.g. "Łódź" gives "%a3%f3d%bc". All other characters, including any % already present, are
	 * left as they are, so the result is not a full URL encoding. Each pattern is one letter with
	 * no regex meaning, so replaceAll acts as a literal replace.
	 */
	public static String UTF8ToISO88592(String line) {
		if(line == null) return line;
		line = line.replaceAll("Ą", "%a1");
	    line = line.replaceAll("Ć", "%c6");
	    line = line.replaceAll("Ę", "%ca");
	    line = line.replaceAll("Ł", "%a3");
	    line = line.replaceAll("Ń", "%d1");
	    line = line.replaceAll("Ó", "%d3");
	    line = line.replaceAll("Ś", "%a6");
	    line = line.replaceAll("Ź", "%ac");
	    line = line.replaceAll("Ż", "%af");
	        
	    line = line.replaceAll("ą", "%b1");
	    line = line.replaceAll("ć", "%e6");
	    line = line.replaceAll("ę", "%EA");
	    line = line.replaceAll("ł", "%b3");
	    line = line.replaceAll("ń", "%f1");
	    line = line.replaceAll("ó", "%f3");
	    line = line.replaceAll("ś", "%b6");
	    line = line.replaceAll("ź", "%bc");
	    line = line.replaceAll("ż", "%bf");
	    
	    return line;
	}
	
	/**
	 * Drops the diacritic by mapping each letter to its base letter, with both Ź and Ż becoming Z;
	 * e.g. "Żółć" gives "Zolc". Null returns null, and other non-ASCII characters stay, so the
	 * output can still hold non-ASCII text.
	 */
	public static String UTF8ToASCII(String line) {
		if(line == null) return line;
		line = line.replaceAll("Ą", "A");
	    line = line.replaceAll("Ć", "C");
	    line = line.replaceAll("Ę", "E");
	    line = line.replaceAll("Ł", "L");
	    line = line.replaceAll("Ń", "N");
	    line = line.replaceAll("Ó", "O");
	    line = line.replaceAll("Ś", "S");
	    line = line.replaceAll("Ź", "Z");
	    line = line.replaceAll("Ż", "Z");
	        
	    line = line.replaceAll("ą", "a");
	    line = line.replaceAll("ć", "c");
	    line = line.replaceAll("ę", "e");
	    line = line.replaceAll("ł", "l");
	    line = line.replaceAll("ń", "n");
	    line = line.replaceAll("ó", "o");
	    line = line.replaceAll("ś", "s");
	    line = line.replaceAll("ź", "z");
	    line = line.replaceAll("ż", "z");
	    
	    return line;
	}
}

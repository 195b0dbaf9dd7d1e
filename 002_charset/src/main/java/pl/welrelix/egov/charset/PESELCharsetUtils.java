/*
 * Converts text between Unicode letters and a two-character ASCII notation in which a base letter
 * is followed by a mark such as ";", "[", "(" or ">". One lazily built table of PESELCharser
 * entries fills two maps and two ordered key lists, one pair per direction. convert walks a key
 * list in registration order and replaces every occurrence of each key in the input. The tables
 * are filled on first use by init and shared by all later calls.
 */
package pl.welrelix.egov.charset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class PESELCharsetUtils {
	
	/**
	 * Non-null once init has run; it serves as the initialised flag and as the outer instance that
	 * the inner PESELCharser objects need.
	 */
	private static PESELCharsetUtils instance = null;
	
	/**
	 * Keyed by notation code. The list beside it keeps insertion order, which HashMap does not, so
	 * replacements run in a fixed sequence.
	 */
	private static HashMap<String, PESELCharser> nowy2utf8 = new HashMap<String, PESELCharser>();
	private static List<String> nowy_keys = new ArrayList<String>();
	
	/**
	 * Keyed by Unicode letter; entries whose letter is null are left out of both this map and its
	 * list.
	 */
	private static HashMap<String, PESELCharser> utf82nowy = new HashMap<String, PESELCharser>();
	private static List<String> utf8_keys = new ArrayList<String>();
	
	/**
	 * Inner, non-static class, so it can only be built through an outer instance, as init does
	 * with instance.new. Building one registers it: a later entry with the same key replaces the
	 * earlier one in the map, while the key is appended to the list again.
	 */
	private class PESELCharser {
		
		private final String nowy;
		private final String utf8;
		private final String prop;
		
		/**
		 * prop is the letter used when decoding if utf8 is null; if both are null, the code is
		 * left as it is.
		 */
		public PESELCharser(String utf8, String nowy, String prop, String latin) {
			
			this.utf8 = utf8;
			this.nowy = nowy;
			this.prop = prop;
			
			// registers this mapping in the lookup tables
			nowy2utf8.put(this.nowy, this);
			nowy_keys.add(nowy);
			
			if(utf8 != null) {
				utf82nowy.put(this.utf8, this);
				utf8_keys.add(this.utf8);
			}
		}
		
		public String getNowy() { return this.nowy; }
		public String getUTF8() { return this.utf8; }
		public String getProp() { return this.prop; }
	}
	
	private PESELCharsetUtils() { }
	
	/**
	 * The synchronized method and the null check together make concurrent first calls build the
	 * tables once; later calls stop at the check.
	 */
	private static synchronized void init() {
		if(instance == null) {
			instance = new PESELCharsetUtils();
			
	        // Each line maps a Unicode letter (or null) to its notation code plus an optional
	        // fallback letter. "G;" has neither, so PESEL_UTF8 leaves "G;" unchanged.
	        instance.new PESELCharser("Ä", "A;", null, "A");
	        instance.new PESELCharser("Ë", "E;", null, "E");
	        instance.new PESELCharser(null, "G;", null, "G");
	        instance.new PESELCharser("Ï", "I;", null, "I");
	        instance.new PESELCharser("Ö", "O;", null, "O");
	        instance.new PESELCharser("Ü", "U;", null, "U");
	        instance.new PESELCharser("Ẅ", "W;", null, "W");
	        instance.new PESELCharser("Ÿ", "Y;", null, "Y");
	
	        instance.new PESELCharser("Ȁ", "A%", null, "A");
	        instance.new PESELCharser("Ȅ", "E%", null, "E");
	        instance.new PESELCharser("Ő", "O%", null, "O");
	        // No Unicode letter is given, so "S%" only decodes, to plain S, and is never produced
	        // when encoding.
	        instance.new PESELCharser(null, "S%", "S", "S");
	        instance.new PESELCharser("Ű", "U%", null, "U");
	
	        instance.new PESELCharser("Á", "A[", null, "A");
	        // Ć, Ó, Ś, Ź and the Polish letters at the end map to themselves, so they pass through
	        // both directions unchanged.
	        instance.new PESELCharser("Ć", "Ć", null, "C");
	        instance.new PESELCharser("É", "E[", null, "E");
	        instance.new PESELCharser("Í", "I[", null, "I");
	        instance.new PESELCharser("Ḱ", "K[", null, "K");
	        instance.new PESELCharser("Ĺ", "L[", null, "L");
	        instance.new PESELCharser("Ó", "Ó", null, "O");
	        instance.new PESELCharser("Ṕ", "P[", null, "P");
	        instance.new PESELCharser("Ŕ", "R[", null, "R");
	        instance.new PESELCharser("Ś", "Ś", null, "S");
	        instance.new PESELCharser("Ú", "U[", null, "U");
	        instance.new PESELCharser("Ẃ", "W[", null, "W");
	        instance.new PESELCharser("Ź", "Ź", null, "Z");
	        instance.new PESELCharser("Ý", "Y[", null, "Y");
	
	        instance.new PESELCharser("À", "A)", null, "A");
	        instance.new PESELCharser("È", "E)", null, "E");
	        instance.new PESELCharser("Ì", "I)", null, "I");
	        instance.new PESELCharser("Ò", "O)", null, "O");
	        instance.new PESELCharser("Ù", "U)", null, "U");
	        instance.new PESELCharser("Ẁ", "W)", null, "W");
	        instance.new PESELCharser("Ỳ", "Y)", null, "Y");
	
	        instance.new PESELCharser("Ȧ", "A}", null, "A");
	        // Ȧ is registered twice. The second put makes it encode as "A.", while both "A}" and
	        // "A." decode to Ȧ. The key list holds Ȧ twice; the second pass finds nothing left to
	        // replace.
	        instance.new PESELCharser("Ȧ", "A.", null, "A");
	        instance.new PESELCharser("Ċ", "C}", null, "C");
	        instance.new PESELCharser("Ė", "E}", null, "E");
	        instance.new PESELCharser("Ġ", "G}", null, "G");
	        instance.new PESELCharser("İ", "I}", null, "I");
	        // The prop Ú is never consulted here, because utf8 is non-null.
	        instance.new PESELCharser("\ue315", "U}", "Ú", "U");
	
	        instance.new PESELCharser("Ă", "A@", null, "A");
	        instance.new PESELCharser("Ğ", "G@", null, "G");
	        instance.new PESELCharser("Ĭ", "I@", null, "I");
	        instance.new PESELCharser("Ŏ", "O@", null, "O");
	        instance.new PESELCharser("Ŭ", "U@", null, "U");
	
	        instance.new PESELCharser("Č", "C(", null, "C");
	        instance.new PESELCharser("Ď", "D(", null, "D");
	        instance.new PESELCharser("Ě", "E(", null, "E");
	        instance.new PESELCharser("Ǐ", "I(", null, "I");
	        instance.new PESELCharser("Ň", "N(", null, "N");
	        instance.new PESELCharser("Ǒ", "O(", null, "O");
	        instance.new PESELCharser("Ř", "R(", null, "R");
	        instance.new PESELCharser("Š", "S(", null, "S");
	        instance.new PESELCharser("Ť", "T(", null, "T");
	        instance.new PESELCharser("Ǔ", "U(", null, "U");
	        instance.new PESELCharser("Ž", "Z(", null, "Z");
	
	        instance.new PESELCharser("Â", "A>", null, "A");
	        instance.new PESELCharser("Ĉ", "C>", null, "C");
	        instance.new PESELCharser("Ê", "E>", null, "E");
	        instance.new PESELCharser("Ĝ", "G>", null, "G");
	        instance.new PESELCharser("Ĥ", "H>", null, "H");
	        instance.new PESELCharser("Î", "I>", null, "I");
	        instance.new PESELCharser("Ĵ", "J>", null, "J");
	        instance.new PESELCharser("Ô", "O>", null, "O");
	        instance.new PESELCharser("Ŝ", "S>", null, "S");
	        instance.new PESELCharser("Û", "U>", null, "U");
	        instance.new PESELCharser("Ŵ", "W>", null, "W");
	        instance.new PESELCharser("Ŷ", "Y>", null, "Y");
	
	        instance.new PESELCharser("Ā", "A!", null, "A");
	        instance.new PESELCharser("Ē", "E!", null, "E");
	        instance.new PESELCharser("Ī", "I!", null, "I");
	        instance.new PESELCharser("Ō", "O!", null, "O");
	        instance.new PESELCharser("Ū", "U!", null, "U");
	
	        instance.new PESELCharser("Ã", "A=", null, "A");
	        instance.new PESELCharser("Ẽ", "E=", null, "E");
	        instance.new PESELCharser("Ĩ", "I=", null, "I");
	        instance.new PESELCharser("Ñ", "N=", null, "N");
	        instance.new PESELCharser("Õ", "O=", null, "O");
	        instance.new PESELCharser("Ũ", "U=", null, "U");
	        instance.new PESELCharser("Ỹ", "Y=", null, "Y");
	
	        instance.new PESELCharser("Ð", "D!", null, "D");
	        instance.new PESELCharser("Þ", "B!", null, "D");
	
	        instance.new PESELCharser("Æ", "A&", null, "AE");
	        instance.new PESELCharser("Œ", "C&", null, "OE");
	
	        instance.new PESELCharser("Ç", "C{", null, "C");
	        instance.new PESELCharser("Ģ", "G{", null, "G");
	        instance.new PESELCharser("Ķ", "K{", null, "K");
	        instance.new PESELCharser("Ļ", "L{", null, "L");
	        instance.new PESELCharser("Ņ", "N{", null, "N");
	        instance.new PESELCharser("Ŗ", "R{", null, "R");
	        instance.new PESELCharser("Ş", "S{", null, "S");
	        instance.new PESELCharser("Ţ", "T{", null, "T");
	        instance.new PESELCharser("Į", "I{", null, "I");
	        instance.new PESELCharser("Ų", "U{", null, "U");
	        instance.new PESELCharser("Ø", "O{", null, "O");
	
	        instance.new PESELCharser("ß", "S&", null, "S");
	        instance.new PESELCharser("Å", "A<", null, "A");
	        instance.new PESELCharser("Ů", "U<", null, "U");
	
	        instance.new PESELCharser("Ŀ", "L]", null, "L");
	        instance.new PESELCharser("Ạ", "A]", null, "A");
	        instance.new PESELCharser("Ẹ", "E]", null, "E");
	        instance.new PESELCharser("Ị", "I]", null, "I");
	        instance.new PESELCharser("Ọ", "O]", null, "O");
	        instance.new PESELCharser("Ụ", "U]", null, "U");
	        instance.new PESELCharser("Ỵ", "Y]", null, "Y");
	        
	        // These six only decode: "A^" and the others become their prop letter, and no letter
	        // encodes back to them.
	        instance.new PESELCharser(null, "A^", "Ả", "A");
	        instance.new PESELCharser(null, "E^", "Ẻ", "E");
	        instance.new PESELCharser(null, "I^", "Ỉ", "I");
	        instance.new PESELCharser(null, "O^", "Ỏ", "O");
	        instance.new PESELCharser(null, "U^", "Ủ", "U");
	        instance.new PESELCharser(null, "Y^", "Ỷ", "Y");
	
	        // "G#" decodes to plain G and "H#" to Ħ; neither is produced when encoding.
	        instance.new PESELCharser(null, "G#", "G", "G");
	        instance.new PESELCharser("Ŧ", "T#", null, "T");
	        instance.new PESELCharser(null, "H#", "Ħ", "H");
	        instance.new PESELCharser("Ľ", "L#", null, "L");
	        instance.new PESELCharser("Ǿ", "O#", null, "O");
	        
	        instance.new PESELCharser("Ą","Ą",null,"A");
	        instance.new PESELCharser("Ę","Ę",null,"E");
	        instance.new PESELCharser("Ł","Ł",null,"L");
	        instance.new PESELCharser("Ż","Ż",null,"Z");
	        instance.new PESELCharser("Ń","Ń",null,"N");
		}
	}
	
	/**
	 * Encodes Unicode letters into notation. For example, in "KRÜGER" the key Ü is replaced by
	 * "U;", giving "KRU;GER". Letters without an entry, such as lowercase ü, pass through.
	 */
	public static String UTF8_PESEL(String in) {
		return convert(in, utf8_keys, utf82nowy, PS_PESEL_TYPE);
	}
	
	/**
	 * keys.size() is read only after init, so a list passed in before the first call has already
	 * been filled when it is read. In the UTF-8 direction the value is the entry's utf8, or else
	 * its prop; in the PESEL direction it is the notation code. Any other type gives null for
	 * every key and returns the input unchanged, and a null type throws at equals. Replacements
	 * chain, so later keys see earlier output.
	 */
	public static String convert(String in, List<String> keys, HashMap<String, PESELCharser> values, String type) {
		PESELCharsetUtils.init();
		
		int size = keys.size();
		String key = null, value = null;
		for(int i = 0; i < size; i++) {
			
			key = keys.get(i);
			value = null;
			
			if(type.equals(PS_UTF8_TYPE)) {
				value = values.get(key).getUTF8();
				
				if(value == null)
					value = values.get(key).getProp();
			} else if(type.equals(PS_PESEL_TYPE)) {
				value = values.get(key).getNowy();
			}

			if(value != null) {
				// Quoting makes marks such as [ ( ^ . match literally. The replacement is not
				// quoted, so a value holding $ or \ would be read as a group reference.
				key = Pattern.quote(key);
				in = in.replaceAll(key, value);
			}
		}
		
		return in;
	}
	/**
	 * Selectors for convert's type argument. They are compared with equals, so their text only
	 * needs to differ.
	 */
	private static final String PS_UTF8_TYPE = "UTF-8";
	private static final String PS_PESEL_TYPE = "PESEL";
	/**
	 * Decodes notation to Unicode; "KRU;GER" becomes "KRÜGER" because "U;" maps to Ü. A mark after
	 * a letter with no entry, or after a lowercase letter, stays as it is.
	 */
	public static String PESEL_UTF8(String in) {
		return convert(in, nowy_keys, nowy2utf8, PS_UTF8_TYPE);
	}
	
	
	/**
	 * Round-trip demo that prints each name in the other form. toUpperCase is needed because the
	 * table has Ü but not ü.
	 */
	public static void main(String[] args) {
		PESELCharsetUtils.init();
		
		String nazwisko1 = "KRU;GER";
		String nazwisko2 = "KRüGER";
		
		System.out.println(PESELCharsetUtils.PESEL_UTF8(nazwisko1));
		System.out.println(PESELCharsetUtils.UTF8_PESEL(nazwisko2.toUpperCase()));
		
		System.exit(0);
	}

}

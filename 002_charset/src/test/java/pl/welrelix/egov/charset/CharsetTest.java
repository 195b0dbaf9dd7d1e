package pl.welrelix.egov.charset;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CharsetTest {

    @Test
    void polishLettersToPercentCodesAndAscii() {
	assertEquals("%af%f3%b3w %a3%f3d%bc", CharsetUtil.UTF8ToISO88592("Żółw Łódź"));
	assertEquals("Zazolc gesla jazn", CharsetUtil.UTF8ToASCII("Zażółć gęślą jaźń"));
	assertEquals("100% é", CharsetUtil.UTF8ToISO88592("100% é"));
	assertNull(CharsetUtil.UTF8ToASCII(null));
    }

    @Test
    void peselNameCodesBothWays() {
	assertEquals("KRÜGER", PESELCharsetUtils.PESEL_UTF8("KRU;GER"));
	assertEquals("KRU;GER", PESELCharsetUtils.UTF8_PESEL("KRÜGER"));
	// a code with regex characters is matched literally, and a code with no letter falls back to prop
	assertEquals("ÁS", PESELCharsetUtils.PESEL_UTF8("A[S%"));
	assertEquals("ẢẺỈỎỦỶ", PESELCharsetUtils.PESEL_UTF8("A^E^I^O^U^Y^"));
	assertEquals("Ị", PESELCharsetUtils.PESEL_UTF8("I]"));
	assertEquals("I]", PESELCharsetUtils.UTF8_PESEL("Ị"));
	// a letter registered twice encodes to its last code
	assertEquals("A.", PESELCharsetUtils.UTF8_PESEL("Ȧ"));
	// Polish letters stand for themselves
	assertEquals("ŁĄKA", PESELCharsetUtils.UTF8_PESEL("ŁĄKA"));
    }
}

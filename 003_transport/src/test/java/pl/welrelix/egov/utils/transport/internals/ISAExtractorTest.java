/*
 * Feeds ISAExtractor parsers a map from archive file name to lines and checks which records reach
 * the XML documents. Stop lines need the full field count and a bus or tram type, in either case.
 * Attribute lines with a wrong field count are dropped, and trip attributes that point to a
 * dropped attribute are left out. The attribute and company parsers are checked on the same input
 * in both the internals and the helpers ISAExtractor classes.
 */
package pl.welrelix.egov.utils.transport.internals;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.CompaniesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.StopsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TripAttributesDocument;

class ISAExtractorTest {

	/**
	 * Wraps the lines as one archive file under the given name, in a mutable list.
	 */
	private static HashMap<String, ArrayList<String>> archive(String file, String... lines) {
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		map.put(file, new ArrayList<String>(Arrays.asList(lines)));
		return map;
	}

	@Test
	void onlyWellFormedBusAndTramStopsAreKept() {
		// The rail stop and the line cut off after the names are dropped, and the padded
		// abbreviation " FRAN " comes back trimmed.
		StopsDocument doc = ISAExtractor.parseHaltesteFile(archive("halteste.asc",
				"1#tram##tram#H#RKAP#5200#1690#1#0#Rondo#Rondo#Rondo#Rondo###RKAP",
				"2#BUS##BUS#H# FRAN #####Franowo#Franowo#Franowo#Franowo#12#3#FRAN",
				"3#rail##rail#H#DWGL#5190#1680#1#0#Dworzec#Dworzec#Dworzec#Dworzec###DWGL",
				"4#tram##tram#H#KRZY#5200#1690#1#0#Krzyzowa#Krzyzowa"));
		StopsDocument.Stops.Stop[] stops = doc.getStops().getStopArray();
		assertEquals(2, stops.length);
		assertEquals("RKAP", stops[0].getStopAbbreviation());
		assertEquals(5200, stops[0].getX());
		// Empty fields leave optional elements unset: stop 1 has no km value and stop 2 has no X
		// coordinate.
		assertFalse(stops[0].isSetKmMlnfo());
		assertEquals("FRAN", stops[1].getStopAbbreviation());
		assertFalse(stops[1].isSetX());
		assertEquals(12, stops[1].getKmMlnfo());
	}

	@Test
	void tripAttributesOfRejectedAttributesAreLeftOut() {
		// Only K1 is accepted: K2 has too many fields, and the empty line and K3 have too few.
		HashMap<String, ArrayList<String>> map = archive("Attribut.asc", "K1#a#PL#kept#", "K2#b#PL#too#many#fields#", "", "K3#c");
		map.putAll(archive("FahrtAtt.asc", "MPK#16#1#1#T1#1#3#K1#1#2##", "MPK#16#1#1#T2#1#3#K2#1#2##", "MPK#16#1#1#T3#1#3#K1#1##"));
		assertEquals(1, pl.welrelix.egov.utils.transport.helpers.ISAExtractor.parseAttributFile(map).getAttributes().sizeOfAttributeArray());
		assertEquals(1, ISAExtractor.parseAttributFile(map).getAttributes().sizeOfAttributeArray());
		// The trip parse uses the attributes accepted by the last parseAttributFile call. T2
		// points to the rejected K2, and T3 has an empty bitfield field, so only T1 is left.
		TripAttributesDocument.TripAttributes.TripAttribute[] trips = ISAExtractor.parseFahrtAttFile(map).getTripAttributes().getTripAttributeArray();
		assertEquals(1, trips.length);
		assertEquals("T1", trips[0].getInternalTripNo());
		assertEquals(2, trips[0].getBitfield());

		// a later archive that accepts K2 keeps its trip attributes
		map.putAll(archive("Attribut.asc", "K2#b#PL#kept#"));
		// Parsing again replaces the accepted set, so the next trip parse keeps T1 and T2, while
		// T3 still lacks its bitfield.
		ISAExtractor.parseAttributFile(map);
		assertEquals(2, ISAExtractor.parseFahrtAttFile(map).getTripAttributes().sizeOfTripAttributeArray());
	}

	@Test
	void companiesKeepTheirOwnAndTheirDivisionNumbers() {
		HashMap<String, ArrayList<String>> map = archive("betriebe.asc", "7#MPK#MPK Poznan#2#T#Tramwaje#MPKT#tram#MPK#");
		// The first field gives company number 7 and the fourth gives division number 2, in both
		// parser versions.
		CompaniesDocument.Companies.Company[] companies = {
				pl.welrelix.egov.utils.transport.helpers.ISAExtractor.parseBetriebeFile(map).getCompanies().getCompanyArray(0),
				ISAExtractor.parseBetriebeFile(map).getCompanies().getCompanyArray(0) };
		for (CompaniesDocument.Companies.Company company : companies) {
			assertEquals(7, company.getNo());
			assertEquals(2, company.getDivisionNo());
		}
	}
}

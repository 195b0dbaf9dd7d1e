package pl.welrelix.egov.utils.transport.internals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.text.StrTokenizer;
import org.apache.log4j.Logger;

import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.AttributesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.BitfieldsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.CompaniesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.CoordinatesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.FilesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.FpltabsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.RoutesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.SignsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.StopSequencesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.StopsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.SubrouteAttributesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.SuppliersDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TarifsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TransferDivisionsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TripAttributesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TripsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.VehiclesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.VersionsDocument;

/**
 * Simple Helper class for ISA parsing purposes. XMLBeans generated ISA objects or parsed files.
 */
public class ISAExtractor {

	private static final Logger clog = Logger.getLogger(ISAExtractor.class);
	/**
	 * One shared list is returned for every missing file. Callers must not add to it, or every
	 * later missing file would seem to have content.
	 */
	private static final ArrayList<String> EMPTY_LIST = new ArrayList<String>(1);
	/**
	 * All parse methods share this one tokenizer and reset it per line, so calls into this class
	 * must not run at the same time on several threads.
	 */
	private static final StrTokenizer tokenizer;
	/**
	 * Arguments are the file name, the loaded count and the rejected count. The counts are ints,
	 * formatted through %s.
	 */
	private static final String format = "'%1$s': %2$s line(s) loaded, %3$s line(s) rejected.";
	/**
	 * Keys of rejected attributes of the archive being parsed; parseAttributFile clears it first.
	 * parseAttributFile must run before parseFahrtAttFile, or no trip attribute is filtered.
	 */
	private static HashMap<String, String> rejectedAttributId = new HashMap<String, String>();

	static {
		tokenizer = new StrTokenizer();
		tokenizer.setDelimiterChar('#');
		// Empty fields stay in place so each index keeps its column position. A line ending in '#'
		// gives a final empty token, so "a#b#" splits into "a", "b" and "". This is why the
		// expected counts below are one more than the fields that are read.
		tokenizer.setIgnoreEmptyTokens(false);
	}

	/**
	 * Parses dateien.asc file.
	 * 
	 * @param schMap HashMap containing files from ISA archive.
	 * @return XBean object of parsed file: ISAdateien.
	 */
	public static FilesDocument parseDateienFile(final HashMap<String, ArrayList<String>> schMap) {
		String filename = "dateien.asc";
		int loaded = 0;
		int rejected = 0;

		ArrayList<String> data = getFileContent(schMap, filename);

		FilesDocument filesDoc = FilesDocument.Factory.newInstance();
		FilesDocument.Files files = filesDoc.addNewFiles();

		// Every line is loaded and none are rejected. A blank line becomes a file entry with an
		// empty name.
		for (String line : data) {
			loaded++;
			FilesDocument.Files.File f = files.addNewFile();
			f.setName(line.trim());
		}
		clog.info(String.format(format, filename, loaded, rejected));

		return filesDoc;
	}

	/**
	 * Parses zeichen.asc file.
	 * 
	 * @param schMap HashMap containing files from ISA archive.
	 * @return XBean object of parsed file: ISAzeichen.
	 */
	public static SignsDocument parseZeichenFile(final HashMap<String, ArrayList<String>> schMap) {
		String filename = "zeichen.asc";
		int loaded = 0;
		int rejected = 0;

		ArrayList<String> data = getFileContent(schMap, filename);
		// a missing file yields no tokens, so the line counts as rejected
		tokenizer.reset(data.isEmpty() ? null : data.get(0));
		String[] split = tokenizer.getTokenArray();

		SignsDocument signsDoc = SignsDocument.Factory.newInstance();
		SignsDocument.Signs signs = signsDoc.addNewSigns();

		if (split.length == 3) {
			loaded++;
			trimArrayElements(split);
			// The match is exact and case-sensitive after trimming. Any other value, an empty one
			// included, is stored as OEM.
			if (split[0].equals("ANSI")) {
				signs.setCharacterset(SignsDocument.Signs.Characterset.ANSI);
			} else {
				signs.setCharacterset(SignsDocument.Signs.Characterset.OEM);
			}
			signs.setVersion(split[1]);
		} else {
			rejected++;
		}
		clog.info(String.format(format, filename, loaded, rejected));

		return signsDoc;
	}

	/**
	 * Parses fpltab.asc file.
	 * 
	 * @param schMap HashMap containing files from ISA archive.
	 * @return XBean object of parsed file: ISAfpltab.
	 */
	public static FpltabsDocument parseFpltabFile(final HashMap<String, ArrayList<String>> schMap) {
		String filename = "fpltab.asc";
		int loaded = 0;
		int rejected = 0;

		ArrayList<String> data = getFileContent(schMap, filename);

		FpltabsDocument fpltabDoc = FpltabsDocument.Factory.newInstance();
		FpltabsDocument.Fpltabs f = fpltabDoc.addNewFpltabs();

		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			if (split.length == 11) {
				trimArrayElements(split);
				loaded++;
				FpltabsDocument.Fpltabs.Timetable tm = f.addNewTimetable();
				tm.setTableNo(split[0]);
				tm.setSupplierAbbrev(split[1]);
				tm.setVersionNo(split[2]);
				tm.setRouteName(split[3]);
				tm.setHeader(split[4]);
				tm.setOrder(split[5]);
				tm.setDivisionKeyRouteVersion(split[6]);
				tm.setRouteNameRouteVersion(split[7]);
				tm.setDirectionRouteVersion(split[8]);
				tm.setVersionNumberRouteVersion(split[9]);
			} else {
				rejected++;
			}
		}
		clog.info(String.format(format, filename, loaded, rejected));

		return fpltabDoc;
	}

	/**
	 * Parses Attribut.asc file.
	 * 
	 * @param schMap HashMap containing files from ISA archive.
	 * @return XBean object of parsed file: ISAattributes.
	 */
	public static AttributesDocument parseAttributFile(final HashMap<String, ArrayList<String>> schMap) {
		String filename = "Attribut.asc";
		int loaded = 0;
		int rejected = 0;

		ArrayList<String> data = getFileContent(schMap, filename);
		rejectedAttributId.clear();

		AttributesDocument attribDoc = AttributesDocument.Factory.newInstance();
		AttributesDocument.Attributes attribs = attribDoc.addNewAttributes();

		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			// Lines with more than five tokens are rejected, and so are lines with fewer than the
			// four that are read.
			if (split.length > 5) {
				// The key is stored before trimming. parseFahrtAttFile also looks up its untrimmed
				// field, so both sides must stay untrimmed for the keys to match.
				rejectedAttributId.put(split[0], "y");
				rejected++;
			} else if (split.length < 4) {
				rejected++;
			} else {
				loaded++;
				trimArrayElements(split);
				AttributesDocument.Attributes.Attribute attrib = attribs.addNewAttribute();
				attrib.setKey(split[0]);
				attrib.setAbbreviation(split[1]);
				attrib.setLanguage(split[2]);
				attrib.setText(split[3]);
			}
		}
		clog.info(String.format(format, filename, loaded, rejected));

		return attribDoc;
	}

	/**
	 * Parses betriebe.asc file.
	 * 
	 * @param schMap HashMap containing files from ISA archive.
	 * @return XBean object of parsed file: ISAcompanies.
	 */
	public static CompaniesDocument parseBetriebeFile(final HashMap<String, ArrayList<String>> schMap) {
		String filename = "betriebe.asc";
		int loaded = 0;
		int rejected = 0;

		ArrayList<String> data = getFileContent(schMap, filename);

		CompaniesDocument companiesDoc = CompaniesDocument.Factory.newInstance();
		CompaniesDocument.Companies companies = companiesDoc.addNewCompanies();

		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			// Exactly ten tokens are needed: nine read columns plus the one left after a trailing
			// '#'.
			if (split.length != 10) {
				rejected++;
			} else {
				loaded++;
				trimArrayElements(split);
				CompaniesDocument.Companies.Company company = companies.addNewCompany();
				// Columns 0 and 3 are numeric and optional. An empty value leaves the field unset,
				// while a non-numeric value throws NumberFormatException.
				if (!split[0].isEmpty()) {
					company.setNo(Long.parseLong(split[0]));
				}
				company.setAbbreviation(split[1]);
				company.setName(split[2]);
				if (!split[3].isEmpty()) {
					company.setDivisionNo(Long.parseLong(split[3]));
				}
				company.setDivisionAbbreviation(split[4]);
				company.setDivisionName(split[5]);
				company.setDivisionKey(split[6]);
				company.setTransportMode(split[7]);
				company.setSupplierAbbreviation(split[8]);
			}
		}
		clog.info(String.format(format, filename, loaded, rejected));

		return companiesDoc;
	}

	/**
	 * Parses bitfeld.asc file.
	 * 
	 * @param schMap HashMap containing files from ISA archive.
	 * @return XBean object of parsed file: ISAbitfields.
	 */
	public static BitfieldsDocument parseBitfieldFile(final HashMap<String, ArrayList<String>> schMap) {
		String filename = "bitfeld.asc";
		int loaded = 0;
		int rejected = 0;

		ArrayList<String> data = getFileContent(schMap, filename);

		BitfieldsDocument bitfieldsDoc = BitfieldsDocument.Factory.newInstance();
		BitfieldsDocument.Bitfields bitfields = bitfieldsDoc.addNewBitfields();

		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			if (split.length != 3) {
				rejected++;
			} else {
				loaded++;
				trimArrayElements(split);
				BitfieldsDocument.Bitfields.Bitfield bitfield = bitfields.addNewBitfield();
				// The bitfield number is required. An empty or non-numeric value throws
				// NumberFormatException and stops the whole parse.
				bitfield.setNo(Long.parseLong(split[0]));
				bitfield.setValue(split[1]);
			}
		}
		clog.info(String.format(format, filename, loaded, rejected));

		return bitfieldsDoc;
	}

	/**
	 * Parses FahrtAtt.asc file.
	 * 
	 * @param schMap HashMap containing files from ISA archive.
	 * @return XBean object of parsed file: ISAtripAttributes.
	 */
	public static TripAttributesDocument parseFahrtAttFile(final HashMap<String, ArrayList<String>> schMap) {
		String filename = "FahrtAtt.asc";
		int loaded = 0;
		int rejected = 0;

		ArrayList<String> data = getFileContent(schMap, filename);

		TripAttributesDocument tripAttribDoc = TripAttributesDocument.Factory.newInstance();
		TripAttributesDocument.TripAttributes tripAttribs = tripAttribDoc.addNewTripAttributes();

		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			// The lookup uses the untrimmed key column, to match how parseAttributFile stored it.
			if (split.length != 12 || rejectedAttributId.containsKey(split[7])) {
				rejected++;
			} else {
				loaded++;
				trimArrayElements(split);
				TripAttributesDocument.TripAttributes.TripAttribute tripAttrib = tripAttribs.addNewTripAttribute();
				tripAttrib.setDivision(split[0]);
				tripAttrib.setRoute(split[1]);
				tripAttrib.setDirection(split[2]);
				// The version is required and must be numeric, while the bitfield below is
				// optional.
				tripAttrib.setVersion(Long.parseLong(split[3]));
				tripAttrib.setInternalTripNo(split[4]);
				tripAttrib.setFirstPosition(split[5]);
				tripAttrib.setLastPosition(split[6]);
				tripAttrib.setKey(split[7]);
				tripAttrib.setValue(split[8]);
				if (!split[9].isEmpty()) {
					tripAttrib.setBitfield(Long.parseLong(split[9]));
				}
				tripAttrib.setOperationDay(split[10]);
			}
		}
		clog.info(String.format(format, filename, loaded, rejected));

		return tripAttribDoc;
	}

	/**
	 * Parses halteste.asc file.
	 * 
	 * @param schMap HashMap containing files from ISA archive.
	 * @return XBean object of parsed file: ISAstops.
	 */
	public static StopsDocument parseHaltesteFile(final HashMap<String, ArrayList<String>> schMap) {
		String filename = "halteste.asc";
		int loaded = 0;
		int rejected = 0;

		ArrayList<String> data = getFileContent(schMap, filename);

		StopsDocument stopsDoc = StopsDocument.Factory.newInstance();
		StopsDocument.Stops stops = stopsDoc.addNewStops();

		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			if (split.length != 17) {
				rejected++;
			} else {
				trimArrayElements(split);
				// Only rows whose supplier column is "bus" or "tram", in any case, are kept. Other
				// well-formed rows count as rejected.
				if (split[1].equalsIgnoreCase("bus") || split[1].equalsIgnoreCase("tram")) {
					loaded++;
					StopsDocument.Stops.Stop stop = stops.addNewStop();
					// The stop number is required. The reference stop, coordinates and the two
					// numeric columns at 14 and 15 stay unset when empty.
					stop.setNo(Long.parseLong(split[0]));
					stop.setSupplierAbbreviation(split[1]);
					if (!split[2].isEmpty()) {
						stop.setReferenceStopNo(Long.parseLong(split[2]));
					}
					stop.setReferenceStopSupplier(split[3]);
					stop.setStopType(split[4]);
					stop.setStopAbbreviation(split[5]);
					if (!split[6].isEmpty()) {
						stop.setX(Long.parseLong(split[6]));
					}
					if (!split[7].isEmpty()) {
						stop.setY(Long.parseLong(split[7]));
					}
					stop.setDistrictNumber(split[8]);
					stop.setDisabled(split[9]);
					stop.setName(split[10]);
					stop.setDestinationName(split[11]);
					stop.setInformationName(split[12]);
					stop.setScheduleBookName(split[13]);
					if (!split[14].isEmpty()) {
						stop.setKmMlnfo(Long.parseLong(split[14]));
					}
					if (!split[15].isEmpty()) {
						stop.setBfprio(Long.parseLong(split[15]));
					}
					stop.setAliasName(split[16]);
				} else {
					rejected++;
				}
			}
		}
		clog.info(String.format(format, filename, loaded, rejected));

		return stopsDoc;
	}

	/**
	 * @param stopsDoc XBean object of parsed file: ISAstops.
	 * @return Map of {@link StopsDocument.Stops.Stop} elements with stop No. as key and the element as value.
	 */
	public static HashMap<String, StopsDocument.Stops.Stop> getHaltesteDocMap(final StopsDocument stopsDoc) {
		HashMap<String, StopsDocument.Stops.Stop> map = new HashMap<String, StopsDocument.Stops.Stop>();
		StopsDocument.Stops.Stop[] stops = stopsDoc.getStops().getStopArray();
		for (StopsDocument.Stops.Stop s : stops) {
			// The key is the decimal string of the stop number. If two stops share a number, the
			// later one replaces the earlier.
			map.put(String.valueOf(s.getNo()), s);
		}
		return map;
	}

	/**
	 * Parses koordsys.asc file.
	 * 
	 * @param schMap HashMap containing files from ISA archive.
	 * @return XBean object of parsed file: ISAcoordinates.
	 */
	public static CoordinatesDocument parseKoordsysFile(final HashMap<String, ArrayList<String>> schMap) {
		String filename = "koordsys.asc";
		int loaded = 0;
		int rejected = 0;

		ArrayList<String> data = getFileContent(schMap, filename);
		// a missing file yields no tokens, so the line counts as rejected
		tokenizer.reset(data.isEmpty() ? null : data.get(0));
		String[] split = tokenizer.getTokenArray();

		CoordinatesDocument coordDoc = CoordinatesDocument.Factory.newInstance();
		CoordinatesDocument.Coordinates coords = coordDoc.addNewCoordinates();

		if (split.length == 3) {
			loaded++;
			trimArrayElements(split);
			if (!split[0].isEmpty()) {
				coords.setNumber(Long.parseLong(split[0]));
			}
			coords.setName(split[1]);
		} else {
			rejected++;
		}
		clog.info(String.format(format, filename, loaded, rejected));

		return coordDoc;
	}

	/**
	 * Parses lieferan.asc file.
	 * 
	 * @param schMap HashMap containing files from ISA archive.
	 * @return XBean object of parsed file: ISAsuppliers.
	 */
	public static SuppliersDocument parseLieferanFile(final HashMap<String, ArrayList<String>> schMap) {
		String filename = "lieferan.asc";
		int loaded = 0;
		int rejected = 0;

		ArrayList<String> data = getFileContent(schMap, filename);

		SuppliersDocument suppDoc = SuppliersDocument.Factory.newInstance();
		SuppliersDocument.Suppliers supps = suppDoc.addNewSuppliers();

		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			if (split.length != 3) {
				rejected++;
			} else {
				loaded++;
				trimArrayElements(split);
				SuppliersDocument.Suppliers.Supplier supp = supps.addNewSupplier();
				supp.setAbbreviation(split[0]);
				supp.setName(split[1]);
			}
		}
		clog.info(String.format(format, filename, loaded, rejected));

		return suppDoc;
	}

	/**
	 * Parses tarif.asc file.
	 * 
	 * @param schMap HashMap containing files from ISA archive.
	 * @return XBean object of parsed file: ISAtarifs.
	 */
	public static TarifsDocument parseTarifFile(final HashMap<String, ArrayList<String>> schMap) {
		String filename = "tarif.asc";
		int loaded = 0;
		int rejected = 0;

		ArrayList<String> data = getFileContent(schMap, filename);
		TarifsDocument tarifDoc = TarifsDocument.Factory.newInstance();
		TarifsDocument.Tarifs tarifs = tarifDoc.addNewTarifs();

		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			if (split.length != 4) {
				rejected++;
			} else {
				loaded++;
				trimArrayElements(split);
				TarifsDocument.Tarifs.Tarif tarif = tarifs.addNewTarif();
				// The stop number is required and must be numeric, or the parse stops with
				// NumberFormatException.
				tarif.setStopNo(Long.parseLong(split[0]));
				tarif.setSupplierAbbreviation(split[1]);
				tarif.setFareKey(split[2]);
			}
		}
		clog.info(String.format(format, filename, loaded, rejected));

		return tarifDoc;
	}

	/**
	 * @param tarifsDoc XBean object of parsed file: ISAtarifs.
	 * @return Map of {@link TarifsDocument.Tarifs.Tarif} elements with stop No. as key and the element as value.
	 */
	public static HashMap<String, TarifsDocument.Tarifs.Tarif> getTarifDocMap(final TarifsDocument tarifsDoc) {
		HashMap<String, TarifsDocument.Tarifs.Tarif> map = new HashMap<String, TarifsDocument.Tarifs.Tarif>();
		TarifsDocument.Tarifs.Tarif[] tarifs = tarifsDoc.getTarifs().getTarifArray();
		for (TarifsDocument.Tarifs.Tarif t : tarifs) {
			// The key is the decimal string of the stop number. If a stop has more than one tarif
			// row, only the last one stays in the map.
			map.put(String.valueOf(t.getStopNo()), t);
		}
		return map;
	}

	/**
	 * Parses ULAttrib.asc file.
	 * 
	 * @param schMap HashMap containing files from ISA archive.
	 * @return XBean object of parsed file: ISAsubrouteAttributes.
	 */
	public static SubrouteAttributesDocument parseULAttribFile(final HashMap<String, ArrayList<String>> schMap) {
		String filename = "ULAttrib.asc";
		int loaded = 0;
		int rejected = 0;

		ArrayList<String> data = getFileContent(schMap, filename);
		SubrouteAttributesDocument srouteDoc = SubrouteAttributesDocument.Factory.newInstance();
		SubrouteAttributesDocument.SubrouteAttributes srouteAttribs = srouteDoc.addNewSubrouteAttributes();

		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			if (split.length != 12) {
				rejected++;
			} else {
				loaded++;
				trimArrayElements(split);
				SubrouteAttributesDocument.SubrouteAttributes.SubrouteAttribute sAttrib = srouteAttribs
						.addNewSubrouteAttribute();
				sAttrib.setDivision(split[0]);
				sAttrib.setRoute(split[1]);
				sAttrib.setDirection(split[2]);
				// Version and subroute number are required. First and last position and the
				// bitfield are optional.
				sAttrib.setVersion(Long.parseLong(split[3]));
				sAttrib.setSubrouteNumber(Long.parseLong(split[4]));
				if (!split[5].isEmpty()) {
					sAttrib.setFirstPosition(Long.parseLong(split[5]));
				}
				if (!split[6].isEmpty()) {
					sAttrib.setLastPosition(Long.parseLong(split[6]));
				}
				sAttrib.setKey(split[7]);
				sAttrib.setValue(split[8]);
				if (!split[9].isEmpty()) {
					sAttrib.setBitfield(Long.parseLong(split[9]));
				}
				sAttrib.setOperationDay(split[10]);
			}
		}
		clog.info(String.format(format, filename, loaded, rejected));

		return srouteDoc;
	}

	/**
	 * Parses umst1.asc file.
	 * 
	 * @param schMap HashMap containing files from ISA archive.
	 * @return XBean object of parsed file: ISAtransferDivisions.
	 */
	public static TransferDivisionsDocument parseUmst1File(final HashMap<String, ArrayList<String>> schMap) {
		String filename = "umst1.asc";
		int loaded = 0;
		int rejected = 0;

		ArrayList<String> data = getFileContent(schMap, filename);
		TransferDivisionsDocument transferDoc = TransferDivisionsDocument.Factory.newInstance();
		TransferDivisionsDocument.TransferDivisions transferDivs = transferDoc.addNewTransferDivisions();

		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			if (split.length != 4) {
				rejected++;
			} else {
				loaded++;
				trimArrayElements(split);
				TransferDivisionsDocument.TransferDivisions.TransferDivision tDiv = transferDivs.addNewTransferDivision();
				tDiv.setArrivalDivisionKey(split[0]);
				tDiv.setDepartureDivisionKey(split[1]);
				tDiv.setTime(split[2]);
			}
		}
		clog.info(String.format(format, filename, loaded, rejected));

		return transferDoc;
	}

	/**
	 * Parses verkehrm.asc file.
	 * 
	 * @param schMap HashMap containing files from ISA archive.
	 * @return XBean object of parsed file: ISAvehicles.
	 */
	public static VehiclesDocument parseVerkehrmFile(final HashMap<String, ArrayList<String>> schMap) {
		String filename = "verkehrm.asc";
		int loaded = 0;
		int rejected = 0;

		ArrayList<String> data = getFileContent(schMap, filename);
		VehiclesDocument vehiclesDoc = VehiclesDocument.Factory.newInstance();
		VehiclesDocument.Vehicles vehicles = vehiclesDoc.addNewVehicles();

		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			if (split.length != 4) {
				rejected++;
			} else {
				loaded++;
				trimArrayElements(split);
				VehiclesDocument.Vehicles.Vehicle v = vehicles.addNewVehicle();
				v.setVehicleTypeAbbreviation(split[0]);
				v.setTransportMode(split[1]);
				v.setName(split[2]);
			}
		}
		clog.info(String.format(format, filename, loaded, rejected));

		return vehiclesDoc;
	}

	/**
	 * Parses versione.asc file.
	 * 
	 * @param schMap HashMap containing files from ISA archive.
	 * @return XBean object of parsed file: ISAversions.
	 */
	public static VersionsDocument parseVersioneFile(final HashMap<String, ArrayList<String>> schMap) {
		String filename = "versione.asc";
		int loaded = 0;
		int rejected = 0;

		ArrayList<String> data = getFileContent(schMap, filename);
		VersionsDocument versionDoc = VersionsDocument.Factory.newInstance();
		VersionsDocument.Versions versions = versionDoc.addNewVersions();

		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			if (split.length != 6) {
				rejected++;
			} else {
				loaded++;
				trimArrayElements(split);
				VersionsDocument.Versions.Version v = versions.addNewVersion();
				// The version number is required. The bitfield is optional.
				v.setNo(Long.parseLong(split[0]));
				v.setName(split[1]);
				v.setFirstDay(split[2]);
				v.setLastDay(split[3]);
				if (!split[4].isEmpty()) {
					v.setBitfield(Long.parseLong(split[4]));
				}
			}
		}
		clog.info(String.format(format, filename, loaded, rejected));

		return versionDoc;
	}

	/**
	 * Parses all ld*.asc files.
	 * 
	 * @param schMap HashMap containing files from ISA archive.
	 * @return pairs: key-ISArouteDocument
	 */
	public static HashMap<String, RoutesDocument> parseLdFiles(final HashMap<String, ArrayList<String>> schMap) {
		// matches() needs the whole name to fit and is case-sensitive. For example, "ld12.asc" is
		// parsed and stored under "12", while "LD12.asc" is skipped. Group 0 is the full file name
		// that is passed on.
		Pattern patt = Pattern.compile("ld(.*)\\.asc");
		Set<String> keys = schMap.keySet();
		HashMap<String, RoutesDocument> map = new HashMap<String, RoutesDocument>();
		int cnt = 0;
		// The order of a HashMap key set is not defined, so files are parsed in no set order.
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String k = iter.next();
			Matcher m = patt.matcher(k);
			if (m.matches()) {
				cnt++;
				RoutesDocument doc = parseLdFile(m.group(0), schMap);
				map.put(m.group(1), doc);
			}
		}
		clog.info("Number of LD files parsed: " + cnt);
		return map;
	}

	/**
	 * Parses all fd*.asc files.
	 * 
	 * @param schMap HashMap containing files from ISA archive.
	 * @return pairs: key-ISAtripsDocument
	 */
	public static Map<String, TripsDocument> parseFdFiles(final HashMap<String, ArrayList<String>> schMap) {
		// Same naming rule as parseLdFiles: "fd7.asc" is stored under "7".
		Pattern patt = Pattern.compile("fd(.*)\\.asc");
		Set<String> keys = schMap.keySet();
		HashMap<String, TripsDocument> map = new HashMap<String, TripsDocument>();
		int cnt = 0;
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String k = iter.next();
			Matcher m = patt.matcher(k);
			if (m.matches()) {
				cnt++;
				TripsDocument doc = parseFdFile(m.group(0), schMap);
				map.put(m.group(1), doc);
			}
		}
		clog.info("Number of FD files parsed: " + cnt);
		return map;
	}

	/**
	 * Parses all lf*.asc files.
	 * 
	 * @param schMap HashMap containing files from ISA archive.
	 * @return pairs: key-ISAstopSequencesDocument
	 */
	public static Map<String, StopSequencesDocument> parseLfFiles(final HashMap<String, ArrayList<String>> schMap) {
		// Same naming rule as parseLdFiles: "lfA.asc" is stored under "A".
		Pattern patt = Pattern.compile("lf(.*)\\.asc");
		Set<String> keys = schMap.keySet();
		HashMap<String, StopSequencesDocument> map = new HashMap<String, StopSequencesDocument>();
		int cnt = 0;
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String k = iter.next();
			Matcher m = patt.matcher(k);
			if (m.matches()) {
				cnt++;
				StopSequencesDocument doc = parseLfFile(m.group(0), schMap);
				map.put(m.group(1), doc);
			}
		}
		clog.info("Number of LF files parsed: " + cnt);
		return map;
	}

	/**
	 * Parses a file. It uses schMap to get data.
	 * 
	 * @param key Filename of file to be parsed.
	 * @param schMap HashMap containing files from ISA archive.
	 * @return XBean element of parsed file: ISAstopSequencesDocument
	 */
	private static StopSequencesDocument parseLfFile(final String key, final HashMap<String, ArrayList<String>> schMap) {
		// The first line is always a header. Field counts are not checked, so a short line throws
		// ArrayIndexOutOfBoundsException and a non-numeric number throws NumberFormatException.
		// Either one ends the whole parse.
		boolean isHeader = true;
		ArrayList<String> data = getFileContent(schMap, key);
		StopSequencesDocument stopSeqsDoc = StopSequencesDocument.Factory.newInstance();
		StopSequencesDocument.StopSequences stopSeqs = stopSeqsDoc.addNewStopSequences();
		StopSequencesDocument.StopSequences.StopSequence s = null;
		for (int i = 0; i < data.size(); i++) {
			String line = data.get(i);
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			// Tokens are trimmed before numbers are parsed, so padded columns such as " 12" parse
			// correctly.
			trimArrayElements(split);
			if (isHeader) {
				s = stopSeqs.addNewStopSequence();
				StopSequencesDocument.StopSequences.StopSequence.SequenceHeader h = s.addNewSequenceHeader();
				h.setDivisionKey(split[0]);
				h.setName(split[1]);
				h.setDirection(split[2]);
				h.setVersion(Long.parseLong(split[3]));
				h.setStopsCnt(Long.parseLong(split[4]));
				isHeader = false;
			} else {
				StopSequencesDocument.StopSequences.StopSequence.Data d = s.addNewData();
				d.setStopNo(Long.parseLong(split[0]));
				d.setSequenceNo(Long.parseLong(split[1]));
				d.setBold(split[2]);
				d.setItalic(split[3]);
				d.setShowAtStops(split[4]);
				d.setUnderline(split[5]);
				d.setDisplayInTheSchedule(split[6]);
				d.setArrivalMark(split[7]);
				d.setDepartureMark(split[8]);
				d.setPrintoutName(split[9]);
				// Stops whose schedule display flag is "0" are only logged at debug level. They
				// are still added to the sequence.
				if (d.getDisplayInTheSchedule().equals("0")) {
					clog.debug(s.getSequenceHeader().getName() + " " + d.getStopNo());
				}
				// A sequence ends at the data line whose sequence number equals the header's stop
				// count, and the next line is read as a new header. The end depends on that
				// number, not on how many lines were read. If no line carries it, every later line
				// is read as data of the same sequence.
				if (s.getSequenceHeader().getStopsCnt() == d.getSequenceNo()) {
					isHeader = true;
				}
			}
		}
		clog.info(String.format("'%1$s': %2$s stop sequence(s) loaded.", key, stopSeqs.sizeOfStopSequenceArray()));
		return stopSeqsDoc;
	}

	/**
	 * Parses a file. It uses schMap to get data.
	 * 
	 * @param key Filename of file to be parsed.
	 * @param schMap HashMap containing files from ISA archive.
	 * @return XBean element of parsed file: ISAtrips.
	 */
	private static TripsDocument parseFdFile(final String key, final HashMap<String, ArrayList<String>> schMap) {
		boolean isHeader = true;
		long tripsCnt = 0;
		ArrayList<String> data = getFileContent(schMap, key);
		TripsDocument tripsDoc = TripsDocument.Factory.newInstance();
		TripsDocument.Trips trips = tripsDoc.addNewTrips();
		TripsDocument.Trips.Trip t = null;
		for (int i = 0; i < data.size(); i++) {
			String line = data.get(i);
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			trimArrayElements(split);
			if (isHeader) {
				t = trips.addNewTrip();
				TripsDocument.Trips.Trip.TripHeader h = t.addNewTripHeader();
				h.setName(split[0]);
				h.setVersion(Long.parseLong(split[1]));
				h.setDivisionKey(split[2]);
				h.setDirection(split[3]);
				h.setSubrouteNo(Long.parseLong(split[4]));
				h.setTripCnt(Long.parseLong(split[5]));
				isHeader = false;
			} else {
				TripsDocument.Trips.Trip.Data d = t.addNewData();
				d.setDepartureStopPosition(Long.parseLong(split[0]));
				d.setDepartureStop(Long.parseLong(split[1]));
				d.setDepartureTime(split[2]);
				d.setArrivalStopPosition(Long.parseLong(split[3]));
				d.setArrivalStop(Long.parseLong(split[4]));
				d.setArrivalTime(split[5]);
				d.setTransportMode(split[6]);
				d.setTimePattern(Long.parseLong(split[7]));
				d.setTripNo(split[8]);
				d.setDayTypes(split[9]);
				d.setTripCnt(Long.parseLong(split[10]));
				d.setTimespan(split[11]);
				if (!split[12].isEmpty()) {
					d.setBitfield(Long.parseLong(split[12]));
				}
				d.setInternalTripNumber(split[13]);
				d.setOperatingDay(split[14]);
				tripsCnt++;
				// Unlike the lf and ld parsers, this counts data lines. The counter goes up before
				// the comparison, so a header with tripCnt 2 takes exactly two data lines before
				// the next header. A header count of 0 never matches, so all later lines stay in
				// that trip.
				if (t.getTripHeader().getTripCnt() == tripsCnt) {
					tripsCnt = 0;
					isHeader = true;
				}
			}
		}
		clog.info(String.format("'%1$s': %2$s trip(s) loaded.", key, trips.sizeOfTripArray()));
		return tripsDoc;
	}

	/**
	 * Parses a file. It uses schMap to get data.
	 * 
	 * @param key Filename of file to be parsed.
	 * @param schMap HashMap containing files from ISA archive.
	 * @return XBean element of parsed file: ISArouteDocument
	 */
	private static RoutesDocument parseLdFile(final String key, final HashMap<String, ArrayList<String>> schMap) {
		boolean isHeader = true;
		ArrayList<String> data = getFileContent(schMap, key);
		RoutesDocument rDoc = RoutesDocument.Factory.newInstance();
		RoutesDocument.Routes routes = rDoc.addNewRoutes();
		RoutesDocument.Routes.Route r = null;
		for (int i = 0; i < data.size(); i++) {
			String line = data.get(i);
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			trimArrayElements(split);
			if (isHeader) {
				r = routes.addNewRoute();
				RoutesDocument.Routes.Route.RouteHeader hr = r.addNewRouteHeader();
				hr.setName(split[0]);
				hr.setVersion(Long.parseLong(split[1]));
				hr.setPriority(Long.parseLong(split[2]));
				hr.setDivisionKey(split[3]);
				hr.setSubrouteNo(Long.parseLong(split[4]));
				hr.setDirectionAbbreviation(split[5]);
				hr.setStopsCnt(Long.parseLong(split[6]));
				hr.setTimePatternsCnt(Long.parseLong(split[7]));
				hr.setDefaultTransportMode(split[8]);
				hr.setPublicName(split[9]);
				// The bitfield is the only optional header column. A header with just ten tokens
				// is accepted without it.
				if (split.length > 10 && !split[10].isEmpty()) {
					hr.setBitfield(Long.parseLong(split[10]));
				}
				isHeader = false;
			} else {
				RoutesDocument.Routes.Route.Data d = r.addNewData();
				d.setSequenceNo(Long.parseLong(split[0]));
				d.setStopAbbreviation(split[1]);
				d.setStopNo(Long.parseLong(split[2]));
				if (!split[3].isEmpty()) {
					d.setDistance(Long.parseLong(split[3]));
				}
				if (!split[4].isEmpty()) {
					d.setArrivalPosition(Long.parseLong(split[4]));
				}
				if (!split[5].isEmpty()) {
					d.setDeparturePosition(Long.parseLong(split[5]));
				}
				d.setDrivingTime(split[6]);
				d.setWaitingTime(split[7]);
				d.setBoarding(split[8]);
				d.setDeboarding(split[9]);
				d.setStopOnDemand(split[10]);
				// The route ends when a data line's sequence number equals the header's stop
				// count. After that, the next line is read as a header.
				if (r.getRouteHeader().getStopsCnt() == d.getSequenceNo()) {
					isHeader = true;
				}
			}
		}
		clog.info(String.format("'%1$s': %2$s route(s) loaded.", key, routes.sizeOfRouteArray()));
		return rDoc;
	}

	/**
	 * Helper method to get file data from a Map.
	 * 
	 * @param files Map containing data.
	 * @param filename Key of a file.
	 * @return File data or empty list.
	 */
	private static ArrayList<String> getFileContent(final HashMap<String, ArrayList<String>> files, final String filename) {
		// A missing file only logs and gives the shared empty list. Each parser then produces a
		// document with no entries, and 0 loaded, 0 rejected.
		if (files.containsKey(filename)) {
			return files.get(filename);
		} else {
			// This logs at info level, not as an error, because a missing file is allowed.
			clog.info("Archive doesn't contain file: " + filename + ". Setting empty value.");
			return ISAExtractor.EMPTY_LIST;
		}
	}

	/**
	 * Trims all elements of file lines table.
	 * 
	 * @param array String table with elements.
	 */
	private static void trimArrayElements(final String[] array) {
		for (int i = 0; i < array.length; i++) {
			// Trims in place. Each parser calls this only after its length check, so rejected
			// lines keep their raw tokens.
			array[i] = array[i].trim();
		}
	}

}

/*
 * Converts the text files of an ISA archive, given as a map from file name to that file's lines,
 * into generated XML documents, with one parse method per file type. Each method fetches its lines
 * through getFileContent, splits each line on '#' with the one shared tokenizer, trims the tokens
 * and copies them into a new element. Lines with the wrong token count are counted as rejected,
 * and the totals are logged. The ld and fd methods find every matching file name in the map and
 * read each file as blocks made of one header line followed by data lines. Numeric fields go
 * through Long.parseLong, so a non-numeric value throws NumberFormatException out of the method.
 * Every method resets the one static tokenizer, so calls must not overlap.
 */
package pl.welrelix.egov.utils.transport.helpers;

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
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.AttributesDocument.Attributes;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.AttributesDocument.Attributes.Attribute;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.BitfieldsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.BitfieldsDocument.Bitfields;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.BitfieldsDocument.Bitfields.Bitfield;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.CompaniesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.CompaniesDocument.Companies;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.CompaniesDocument.Companies.Company;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.CoordinatesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.CoordinatesDocument.Coordinates;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.FilesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.FilesDocument.Files;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.FilesDocument.Files.File;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.RoutesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.RoutesDocument.Routes;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.RoutesDocument.Routes.Route;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.RoutesDocument.Routes.Route.RouteHeader;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.SignsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.SignsDocument.Signs;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.StopsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.StopsDocument.Stops;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.StopsDocument.Stops.Stop;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.SubrouteAttributesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.SubrouteAttributesDocument.SubrouteAttributes;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.SubrouteAttributesDocument.SubrouteAttributes.SubrouteAttribute;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.SuppliersDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.SuppliersDocument.Suppliers;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.SuppliersDocument.Suppliers.Supplier;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TarifsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TarifsDocument.Tarifs;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TarifsDocument.Tarifs.Tarif;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TransferDivisionsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TransferDivisionsDocument.TransferDivisions;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TransferDivisionsDocument.TransferDivisions.TransferDivision;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TripAttributesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TripAttributesDocument.TripAttributes;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TripAttributesDocument.TripAttributes.TripAttribute;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TripsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TripsDocument.Trips;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TripsDocument.Trips.Trip;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TripsDocument.Trips.Trip.TripHeader;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.VehiclesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.VehiclesDocument.Vehicles;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.VehiclesDocument.Vehicles.Vehicle;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.VersionsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.VersionsDocument.Versions;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.VersionsDocument.Versions.Version;

/**
 * Internal extractor of ISA data sets.
 */
public class ISAExtractor {

	private static final Logger clog = Logger.getLogger(ISAExtractor.class);
	/**
	 * Returned by getFileContent for a missing file, so the parse loops run zero times and every
	 * document comes back empty. The same instance is handed out on every call, so callers must
	 * not add to it.
	 */
	private static final ArrayList<String> EMPTY_LIST = new ArrayList<String>(1);
	/**
	 * Shared by all methods. Each reset replaces its input, so a method must take getTokenArray
	 * right after its own reset, before any other call resets it.
	 */
	private static final StrTokenizer tokenizer = new StrTokenizer();
	/**
	 * Arguments are the file name, then the loaded count, then the rejected count, matching the
	 * order used in every String.format call below.
	 */
	private static final String format = "'%1$s': %2$s line(s) loaded, %3$s line(s) rejested.";

	static {
		// '#' separates fields. For example, "12#Name#" splits into "12", "Name" and an empty last
		// token, which is why several length checks below expect one token more than the fields
		// they read.
		tokenizer.setDelimiterChar('#');
		// Keeping empty tokens holds positions fixed: "1##3" gives three tokens with an empty
		// middle one, so split[i] always means field i. The length checks therefore count empty
		// fields too.
		tokenizer.setIgnoreEmptyTokens(false);
	}
	
	/**
	 * Parses the dateien file and converts it to FilesDocument.
	 * @param schMap
	 * @return FilesDocument
	 */
	public static FilesDocument parseDateienFile(HashMap<String, ArrayList<String>> schMap) {
		String filename = "dateien.asc";
		int loaded = 0, rejected = 0; // line counter
		ArrayList<String> data = getFileContent(schMap, filename);
		FilesDocument filesDoc = FilesDocument.Factory.newInstance();
		Files files =  filesDoc.addNewFiles();
		// Each line is taken whole as one file name, without tokenizing, so nothing is ever
		// rejected and the rejected count logs as 0.
		for (String line : data) {
			loaded++;
			File f = files.addNewFile();
			f.setName(line.trim());
		}
		clog.info(String.format(format, filename, loaded, rejected));
		return filesDoc;
	}
	
	/**
	 * Parses the zeichen file and converts it to SignsDocument.
	 * @param schMap
	 * @return SignsDocument
	 */
	public static SignsDocument parseZeichenFile(HashMap<String, ArrayList<String>> schMap) {
		String filename = "zeichen.asc";
		int loaded = 0, rejected = 0; // line counter
		ArrayList<String> data = getFileContent(schMap, filename);
		// Only the first line is read. With no lines, the input is "", which yields no tokens, so
		// the length check fails and one rejection is logged.
		tokenizer.reset(data.isEmpty() ? "" : data.get(0));
		String[] split = tokenizer.getTokenArray();
		SignsDocument signsDoc = SignsDocument.Factory.newInstance();
		Signs signs = signsDoc.addNewSigns();
		// Exactly three tokens are required, such as "ANSI#x#". The third token is not read.
		if (split.length == 3) {
			loaded++;
			trimArrayElements(split);
			// Any first field other than exactly "ANSI", including an empty one, gives OEM. The
			// match is case-sensitive.
			if (split[0].equals("ANSI"))
				signs.setCharacterset(Signs.Characterset.ANSI);
			else
				signs.setCharacterset(Signs.Characterset.OEM);
			signs.setVersion(split[1]);
		} else
			rejected++;
		clog.info(String.format(format, filename, loaded, rejected));
		return signsDoc;
	}
	
	/**
	 * Parses the attribut file and converts it to AttributesDocument.
	 * @param schMap
	 * @return AttributesDocument
	 */
	public static AttributesDocument parseAttributFile(HashMap<String, ArrayList<String>> schMap) {
		String filename = "Attribut.asc";
		int loaded = 0, rejected = 0; // line counter
		ArrayList<String> data = getFileContent(schMap, filename);
		AttributesDocument attribDoc = AttributesDocument.Factory.newInstance();
		Attributes attribs = attribDoc.addNewAttributes();
		// The tokenizer is reset per line, so each line's tokens are independent of the previous
		// line.
		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			// Lines with more than five tokens, or fewer than the four that are read, are rejected.
			if (split.length > 5 || split.length < 4) {
				rejected++;
				continue;
			}
			loaded++;
			// Trimming happens after the count check, so whitespace-only fields still count as
			// tokens and become empty strings.
			trimArrayElements(split);
			Attribute attrib = attribs.addNewAttribute();
			attrib.setKey(split[0]);
			attrib.setAbbreviation(split[1]);
			attrib.setLanguage(split[2]);
			// When a fifth token is present, it is accepted but ignored.
			attrib.setText(split[3]);
		}
		clog.info(String.format(format, filename, loaded, rejected));
		return attribDoc;
	}
	
	/**
	 * Parses the betriebe file and converts it to CompaniesDocument.
	 * @param schMap
	 * @return CompaniesDocument
	 */
	public static CompaniesDocument parseBetriebeFile(HashMap<String, ArrayList<String>> schMap) {
		String filename = "betriebe.asc";
		int loaded = 0, rejected = 0; // line counter
		ArrayList<String> data = getFileContent(schMap, filename);
		CompaniesDocument companiesDoc = CompaniesDocument.Factory.newInstance();
		Companies companies = companiesDoc.addNewCompanies();
		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			// Ten tokens are needed. Nine are stored, and the tenth (index 9) is not read.
			if (split.length != 10) {
				rejected++;
				continue;
			}
			loaded++;
			trimArrayElements(split);
			Company company = companies.addNewCompany();
			// Numeric fields may be empty. An empty one leaves the element's number unset, because
			// Long.parseLong would throw on "".
			if (!split[0].isEmpty())
				company.setNo(Long.parseLong(split[0]));
			company.setAbbreviation(split[1]);
			company.setName(split[2]);
			if (!split[3].isEmpty())
				company.setDivisionNo(Long.parseLong(split[3]));
			company.setDivisionAbbreviation(split[4]);
			company.setDivisionName(split[5]);
			company.setDivisionKey(split[6]);
			company.setTransportMode(split[7]);
			company.setSupplierAbbreviation(split[8]);
		}
		clog.info(String.format(format, filename, loaded, rejected));
		return companiesDoc;
	}
	
	/**
	 * Parses the bitfield file and converts it to BitfieldsDocument.
	 * @param schMap
	 * @return BitfieldsDocument
	 */
	public static BitfieldsDocument parseBitfieldFile(HashMap<String, ArrayList<String>> schMap) {
		String filename = "bitfeld.asc";
		int loaded = 0, rejected = 0; // line counter
		ArrayList<String> data = getFileContent(schMap, filename);
		BitfieldsDocument bitfieldsDoc = BitfieldsDocument.Factory.newInstance();
		Bitfields bitfields = bitfieldsDoc.addNewBitfields();
		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			// Three tokens are needed, and only the first two are stored.
			if (split.length != 3) {
				rejected++;
				continue;
			}
			loaded++;
			trimArrayElements(split);
			Bitfield bitfield = bitfields.addNewBitfield();
			// There is no empty check here: an empty or non-numeric number throws
			// NumberFormatException and ends the parse of the whole file.
			bitfield.setNo(Long.parseLong(split[0]));
			bitfield.setValue(split[1]);
		}
		clog.info(String.format(format, filename, loaded, rejected));
		return bitfieldsDoc;
	}
	
	/**
	 * Parses the fahratt file and converts it to TripAttributesDocument.
	 * @param schMap
	 * @return TripAttributesDocument
	 */
	public static TripAttributesDocument parseFahrtAttFile(HashMap<String, ArrayList<String>> schMap) {
		String filename = "FahrtAtt.asc";
		int loaded = 0, rejected = 0; // line counter
		ArrayList<String> data = getFileContent(schMap, filename);
		TripAttributesDocument tripAttribDoc = TripAttributesDocument.Factory.newInstance();
		TripAttributes tripAttribs = tripAttribDoc.addNewTripAttributes();
		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			// Twelve tokens are needed. Indices 0 through 10 are stored, and the twelfth is not
			// read.
			if (split.length != 12) {
				rejected++;
				continue;
			}
			loaded++;
			trimArrayElements(split);
			TripAttribute tripAttrib = tripAttribs.addNewTripAttribute();
			tripAttrib.setDivision(split[0]);
			tripAttrib.setRoute(split[1]);
			tripAttrib.setDirection(split[2]);
			// The version must be numeric, since it is parsed without an empty check. The
			// positions and trip number that follow stay as text.
			tripAttrib.setVersion(Long.parseLong(split[3]));
			tripAttrib.setInternalTripNo(split[4]);
			tripAttrib.setFirstPosition(split[5]);
			tripAttrib.setLastPosition(split[6]);
			tripAttrib.setKey(split[7]);
			tripAttrib.setValue(split[8]);
			// The bitfield is optional: an empty field leaves it unset.
			if (!split[9].isEmpty())
				tripAttrib.setBitfield(Long.parseLong(split[9]));
			tripAttrib.setOperationDay(split[10]);
		}
		clog.info(String.format(format, filename, loaded, rejected));
		return tripAttribDoc;
	}
	
	/**
	 * Parses the halteste file and converts it to StopsDocument.
	 * @param schMap
	 * @return StopsDocument
	 */
	public static StopsDocument parseHaltesteFile(HashMap<String, ArrayList<String>> schMap) {
		String filename = "halteste.asc";
		int loaded = 0, rejected = 0; // line counter
		ArrayList<String> data = getFileContent(schMap, filename);
		StopsDocument stopsDoc = StopsDocument.Factory.newInstance();
		Stops stops = stopsDoc.addNewStops();
		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			// Seventeen tokens are needed, and every one of them is stored, the last as the alias
			// name.
			if (split.length != 17) {
				rejected++;
				continue;
			}
			loaded++;
			trimArrayElements(split);
			Stop stop = stops.addNewStop();
			// The stop number is required, so an empty value throws. The reference stop,
			// coordinates and the two numeric fields further on are optional.
			stop.setNo(Long.parseLong(split[0]));
			stop.setSupplierAbbreviation(split[1]);
			if (!split[2].isEmpty())
				stop.setReferenceStopNo(Long.parseLong(split[2]));
			stop.setReferenceStopSupplier(split[3]);
			stop.setStopType(split[4]);
			stop.setStopAbbreviation(split[5]);
			// Each coordinate is set only when present, so a stop can carry X without Y.
			if (!split[6].isEmpty())
				stop.setX(Long.parseLong(split[6]));
			if (!split[7].isEmpty())
				stop.setY(Long.parseLong(split[7]));
			stop.setDistrictNumber(split[8]);
			stop.setDisabled(split[9]);
			stop.setName(split[10]);
			stop.setDestinationName(split[11]);
			stop.setInformationName(split[12]);
			stop.setScheduleBookName(split[13]);
			if (!split[14].isEmpty())
				stop.setKmMlnfo(Long.parseLong(split[14]));
			if (!split[15].isEmpty())
				stop.setBfprio(Long.parseLong(split[15]));
			stop.setAliasName(split[16]);
		}
		clog.info(String.format(format, filename, loaded, rejected));
		return stopsDoc;
	}
	
	/**
	 * Parses the Koordsys file and converts it to CoordinatesDocument.
	 * @param schMap
	 * @return CoordinatesDocument
	 */
	public static CoordinatesDocument parseKoordsysFile(HashMap<String, ArrayList<String>> schMap) {
		String filename = "koordsys.asc";
		int loaded = 0, rejected = 0; // line counter
		ArrayList<String> data = getFileContent(schMap, filename);
		// As with the zeichen file, only the first line counts. An empty file gives no tokens and
		// one rejection.
		tokenizer.reset(data.isEmpty() ? "" : data.get(0));
		String[] split = tokenizer.getTokenArray();
		CoordinatesDocument coordDoc = CoordinatesDocument.Factory.newInstance();
		Coordinates coords = coordDoc.addNewCoordinates();
		if (split.length == 3) {
			loaded++;
			trimArrayElements(split);
			// An empty number leaves it unset, while the name is stored even when empty.
			if (!split[0].isEmpty())
				coords.setNumber(Long.parseLong(split[0]));
			coords.setName(split[1]);
		} else
			rejected++;
		clog.info(String.format(format, filename, loaded, rejected));
		return coordDoc;
	}
	
	/**
	 * Parses the lieferan file and converts it to SuppliersDocument.
	 * @param schMap
	 * @return SuppliersDocument
	 */
	public static SuppliersDocument parseLieferanFile(HashMap<String, ArrayList<String>> schMap) {
		String filename = "lieferan.asc";
		int loaded = 0, rejected = 0; // line counter
		ArrayList<String> data = getFileContent(schMap, filename);
		SuppliersDocument suppDoc = SuppliersDocument.Factory.newInstance();
		Suppliers supps = suppDoc.addNewSuppliers();
		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			// Three tokens are needed, and only the abbreviation and name are stored.
			if (split.length != 3) {
				rejected++;
				continue;
			}
			loaded++;
			trimArrayElements(split);
			Supplier supp = supps.addNewSupplier();
			supp.setAbbreviation(split[0]);
			supp.setName(split[1]);
		}
		clog.info(String.format(format, filename, loaded, rejected));
		return suppDoc;
	}
	
	/**
	 * Parses the tarif file and converts it to TarifsDocument.
	 * @param schMap
	 * @return TarifsDocument
	 */
	public static TarifsDocument parseTarifFile(HashMap<String, ArrayList<String>> schMap) {
		String filename = "tarif.asc";
		int loaded = 0, rejected = 0; // line counter
		ArrayList<String> data = getFileContent(schMap, filename);
		TarifsDocument tarifDoc = TarifsDocument.Factory.newInstance();
		Tarifs tarifs = tarifDoc.addNewTarifs();
		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			// Four tokens are needed, and three are stored.
			if (split.length != 4) {
				rejected++;
				continue;
			}
			loaded++;
			trimArrayElements(split);
			Tarif tarif = tarifs.addNewTarif();
			// The stop number must be numeric, or the parse of the file stops with
			// NumberFormatException.
			tarif.setStopNo(Long.parseLong(split[0]));
			tarif.setSupplierAbbreviation(split[1]);
			tarif.setFareKey(split[2]);
		}
		clog.info(String.format(format, filename, loaded, rejected));
		return tarifDoc;
	}
	
	/**
	 * Parses the uLAtrib file and converts it to SubrouteAttributesDocument.
	 * @param schMap
	 * @return SubrouteAttributesDocument
	 */
	public static SubrouteAttributesDocument parseULAttribFile(HashMap<String, ArrayList<String>> schMap) {
		String filename = "ULAttrib.asc";
		int loaded = 0, rejected = 0; // line counter
		ArrayList<String> data = getFileContent(schMap, filename);
		SubrouteAttributesDocument srouteDoc = SubrouteAttributesDocument.Factory.newInstance();
		SubrouteAttributes srouteAttribs = srouteDoc.addNewSubrouteAttributes();
		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			// Twelve tokens are needed, as in FahrtAtt.asc, but here the subroute number and both
			// positions are numeric rather than text.
			if (split.length != 12) {
				rejected++;
				continue;
			}
			loaded++;
			trimArrayElements(split);
			SubrouteAttribute sAttrib = srouteAttribs.addNewSubrouteAttribute();
			sAttrib.setDivision(split[0]);
			sAttrib.setRoute(split[1]);
			sAttrib.setDirection(split[2]);
			// The version and subroute number are required numbers. The positions and bitfield
			// below may be empty.
			sAttrib.setVersion(Long.parseLong(split[3]));
			sAttrib.setSubrouteNumber(Long.parseLong(split[4]));
			if (!split[5].isEmpty())
				sAttrib.setFirstPosition(Long.parseLong(split[5]));
			if (!split[6].isEmpty())
				sAttrib.setLastPosition(Long.parseLong(split[6]));
			sAttrib.setKey(split[7]);
			sAttrib.setValue(split[8]);
			if (!split[9].isEmpty())
				sAttrib.setBitfield(Long.parseLong(split[9]));
			sAttrib.setOperationDay(split[10]);
		}
		clog.info(String.format(format, filename, loaded, rejected));
		return srouteDoc;
	}
	
	/**
	 * Parses the umst1 file and converts it to TransferDivisionsDocument.
	 * @param schMap
	 * @return TransferDivisionsDocument
	 */
	public static TransferDivisionsDocument parseUmst1File(HashMap<String, ArrayList<String>> schMap) {
		String filename = "umst1.asc";
		int loaded = 0, rejected = 0; // line counter
		ArrayList<String> data = getFileContent(schMap, filename);
		TransferDivisionsDocument transferDoc = TransferDivisionsDocument.Factory.newInstance();
		TransferDivisions transferDivs = transferDoc.addNewTransferDivisions();
		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			// Four tokens are needed, and the first three are stored.
			if (split.length != 4) {
				rejected++;
				continue;
			}
			loaded++;
			trimArrayElements(split);
			TransferDivision tDiv = transferDivs.addNewTransferDivision();
			tDiv.setArrivalDivisionKey(split[0]);
			tDiv.setDepartureDivisionKey(split[1]);
			// The transfer time is kept as text, not parsed.
			tDiv.setTime(split[2]);
		}
		clog.info(String.format(format, filename, loaded, rejected));
		return transferDoc;
	}
	
	/**
	 * Parses the verkehrm file and converts it to VehiclesDocument.
	 * @param schMap
	 * @return VehiclesDocument
	 */
	public static VehiclesDocument parseVerkehrmFile(HashMap<String, ArrayList<String>> schMap) {
		String filename = "verkehrm.asc";
		int loaded = 0, rejected = 0; // line counter
		ArrayList<String> data = getFileContent(schMap, filename);
		VehiclesDocument vehiclesDoc = VehiclesDocument.Factory.newInstance();
		Vehicles vehicles = vehiclesDoc.addNewVehicles();
		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			// Four tokens are needed, and three are stored.
			if (split.length != 4) {
				rejected++;
				continue;
			}
			loaded++;
			trimArrayElements(split);
			Vehicle v = vehicles.addNewVehicle();
			v.setVehicleTypeAbbreviation(split[0]);
			v.setTransportMode(split[1]);
			v.setName(split[2]);
		}
		clog.info(String.format(format, filename, loaded, rejected));
		return vehiclesDoc;
	}
	
	/**
	 * Parses the versione file and converts it to VersionsDocument.
	 * @param schMap
	 * @return VersionsDocument
	 */
	public static VersionsDocument parseVersioneFile(HashMap<String, ArrayList<String>> schMap) {
		String filename = "versione.asc";
		int loaded = 0, rejected = 0; // line counter
		ArrayList<String> data = getFileContent(schMap, filename);
		VersionsDocument versionDoc = VersionsDocument.Factory.newInstance();
		Versions versions = versionDoc.addNewVersions();
		for (String line : data) {
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			// Six tokens are needed. The number, name, both days and the optional bitfield are
			// stored, and the sixth token is not read.
			if (split.length != 6) {
				rejected++;
				continue;
			}
			loaded++;
			trimArrayElements(split);
			Version v = versions.addNewVersion();
			// The version number is required. The first and last day stay as raw text.
			v.setNo(Long.parseLong(split[0]));
			v.setName(split[1]);
			v.setFirstDay(split[2]);
			v.setLastDay(split[3]);
			if (!split[4].isEmpty())
				v.setBitfield(Long.parseLong(split[4]));
		}
		clog.info(String.format(format, filename, loaded, rejected));
		return versionDoc;
	}
	
	/**
	 * Parses LD files (route information) and converts it to RoutesDocument. Returns Map<partName, document> 
	 * for each file where partName is a number from the filename (like ld2.asc -> 2).
	 * @param schMap
	 * @return map of part names to RoutesDocument
	 */
	public static HashMap<String, RoutesDocument> parseLdFiles(HashMap<String, ArrayList<String>> schMap) {
		// matches() must cover the whole key, and the dot before asc is literal. So "ld2.asc"
		// gives part "2" and "ld.asc" gives part "", while "LD2.asc" or "xld2.asc" are skipped.
		Pattern patt = Pattern.compile("ld(.*)\\.asc");
		Set<String> keys = schMap.keySet();
		HashMap<String, RoutesDocument> map = new HashMap<String, RoutesDocument>();
		int cnt = 0;
		// HashMap key order is unspecified, so files are parsed and logged in no fixed order. Each
		// part name maps to its own document either way.
		for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
			String k = iter.next();
			Matcher m = patt.matcher(k);
			if (m.matches()) {
				cnt++;
				// group(0) is the whole matched key, so parseLdFile looks up the same list of
				// lines that was matched.
				RoutesDocument doc = parseLdFile(m.group(0), schMap);
				// The prefix and suffix are fixed, so distinct keys give distinct part names and
				// no entry overwrites another.
				map.put(m.group(1), doc);
			}
		}
		clog.info("Number of LD files parsed: "+cnt);
		return map;
	}
	
	/**
	 * Parses FD files (trip information) and converts it to TripsDocument. Returns Map<partName, document> for
	 * each file, where partName is a number from the filename (like fd4.asc -> 4).
	 * @param schMap
	 * @return map of part names to TripsDocument
	 */
	public static Map<String, TripsDocument> parseFdFiles(HashMap<String, ArrayList<String>> schMap) {
		// This works the same as parseLdFiles: for example, "fd4.asc" maps under "4", and keys
		// must match the whole pattern, case included.
		Pattern patt = Pattern.compile("fd(.*)\\.asc");
		Set<String> keys = schMap.keySet();
		Map<String, TripsDocument> map = new HashMap<String, TripsDocument>();
		int cnt = 0;
		for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
			String k = iter.next();
			Matcher m = patt.matcher(k);
			if (m.matches()) {
				cnt++;
				// The whole file name is passed, so parseFdFile reads that file's own lines.
				TripsDocument doc = parseFdFile(m.group(0), schMap);
				map.put(m.group(1), doc);
			}
		}
		clog.info("Number of FD files parsed: "+cnt);
		return map;
	}
	
	/**
	 * Converts FD files (trip information) to TripsDocument. Handles one single file.
	 * @param key - filename
	 * @param schMap
	 * @return TripsDocument
	 */
	private static TripsDocument parseFdFile(String key, HashMap<String, ArrayList<String>> schMap) {
		// Lines alternate between one header and the data lines it announces. This flag says which
		// kind the next line is, and it starts as a header.
		boolean isHeader = true;
		Trip t = null;
		// This counts the data lines read since the current header and is compared against the
		// header's trip count.
		long tripsCnt = 0;
		ArrayList<String> data = getFileContent(schMap, key);
		TripsDocument tripsDoc = TripsDocument.Factory.newInstance();
		Trips trips = tripsDoc.addNewTrips();
		for (int i = 0; i < data.size(); i++) {
			String line = data.get(i);
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			// This method has no token-count check. A header needs at least six tokens and a data
			// line at least fourteen, or the index access throws ArrayIndexOutOfBoundsException.
			trimArrayElements(split);
			if (isHeader) {
				t = trips.addNewTrip();
				TripHeader h = t.addNewTripHeader();
				h.setName(split[0]);
				h.setVersion(Long.parseLong(split[1]));
				h.setDivisionKey(split[2]);
				h.setDirection(split[3]);
				h.setSubrouteNo(Long.parseLong(split[4]));
				// The header's trip count is the number of data lines that belong to this trip
				// before the next header.
				h.setTripCnt(Long.parseLong(split[5]));
				isHeader = false;
			} else {
				// t is the trip opened by the latest header. It is never null here, because the
				// first line is always read as a header.
				Trip.Data d = t.addNewData();
				d.setDepartureStopPosition(Long.parseLong(split[0]));
				d.setDepartureStop(Long.parseLong(split[1]));
				d.setDepartureTime(split[2]);
				d.setArrivalStopPosition(Long.parseLong(split[3]));
				d.setArrivalStop(Long.parseLong(split[4]));
				d.setArrivalTime(split[5]);
				d.setTransportMode(split[6]);
				// The time pattern and trip count are required numbers, while the trip number, day
				// types and timespan stay as text.
				d.setTimePattern(Long.parseLong(split[7]));
				d.setTripNo(split[8]);
				d.setDayTypes(split[9]);
				d.setTripCnt(Long.parseLong(split[10]));
				d.setTimespan(split[11]);
				if (!split[12].isEmpty())
					d.setBitfield(Long.parseLong(split[12]));
				d.setOperatingDay(split[13]);
				tripsCnt++;
				// For example, with a header count of 2, the second data line makes tripsCnt equal
				// 2, so the count resets and the next line opens a new trip. The test is exact
				// equality, so a count of 0 is never reached, and every later line stays data.
				if (t.getTripHeader().getTripCnt() == tripsCnt) {
					tripsCnt = 0;
					isHeader = true;
				}
			}
		}
		// This logs the number of trips, one per header, not the number of data lines.
		clog.info(String.format("'%1$s': %2$s trip(s) loaded.", key, trips.sizeOfTripArray()));
		return tripsDoc;
	}

	/**
	 * Converts LD files (line information) to RoutesDocument. Handles one single file.
	 * @param key - filename
	 * @param schMap
	 * @return RoutesDocument
	 */
	private static RoutesDocument parseLdFile(String key, HashMap<String, ArrayList<String>> schMap) {
		// A header opens a route, and the data lines that follow are stops until the stop count is
		// reached.
		boolean isHeader = true;
		ArrayList<String> data = getFileContent(schMap, key);
		RoutesDocument rDoc = RoutesDocument.Factory.newInstance();
		Routes routes = rDoc.addNewRoutes();
		Route r = null;
		for (int i = 0; i < data.size(); i++) {
			String line = data.get(i);
			tokenizer.reset(line);
			String[] split = tokenizer.getTokenArray();
			trimArrayElements(split);
			// A header needs at least eleven tokens, since index 10 is read, and a data line needs
			// at least eleven too, or the access throws.
			if (isHeader) {
				r = routes.addNewRoute();
				RouteHeader hr = r.addNewRouteHeader();
				hr.setName(split[0]);
				hr.setVersion(Long.parseLong(split[1]));
				hr.setPriority(Long.parseLong(split[2]));
				hr.setDivisionKey(split[3]);
				hr.setSubrouteNo(Long.parseLong(split[4]));
				hr.setDirectionAbbreviation(split[5]);
				// The stop count decides where this route's block ends, through the sequence check
				// below.
				hr.setStopsCnt(Long.parseLong(split[6]));
				hr.setTimePatternsCnt(Long.parseLong(split[7]));
				hr.setDefaultTransportMode(split[8]);
				hr.setPublicName(split[9]);
				if (!split[10].isEmpty())
					hr.setBitfield(Long.parseLong(split[10]));
				isHeader = false;
			} else {
				Route.Data d = r.addNewData();
				// The sequence number is required, because it drives the end-of-block test.
				d.setSequenceNo(Long.parseLong(split[0]));
				d.setStopAbbreviation(split[1]);
				d.setStopNo(Long.parseLong(split[2]));
				if (!split[3].isEmpty())
					d.setDistance(Long.parseLong(split[3]));
				if (!split[4].isEmpty())
					d.setArrivalPosition(Long.parseLong(split[4]));
				if (!split[5].isEmpty())
					d.setDeparturePosition(Long.parseLong(split[5]));
				d.setDrivingTime(split[6]);
				d.setWaitingTime(split[7]);
				d.setBoarding(split[8]);
				d.setDeboarding(split[9]);
				d.setStopOnDemand(split[10]);
				// The block ends on the data line whose own sequence number equals the header's
				// stop count, not after a count of lines. With a count of 3, the lines numbered 1,
				// 2 and 3 close the route, and the next line is a header. If the numbers never
				// reach the count, later lines keep joining the same route.
				if (r.getRouteHeader().getStopsCnt() == d.getSequenceNo())
					isHeader = true;
			}
		}
		// This logs the number of routes, one per header.
		clog.info(String.format("'%1$s': %2$s route(s) loaded.", key, routes.sizeOfRouteArray()));
		return rDoc;
	}
	
	/**
	 * Returns files content (ArrayList of lines). If file does not exist in the archive, empty list 
	 * will be returned.
	 * @param files
	 * @param filename
	 * @return ArrayList<String>
	 */
	private static ArrayList<String> getFileContent(HashMap<String, ArrayList<String>> files, String filename) {
		// containsKey is tested rather than a null from get, so only a key that is absent logs and
		// falls back to EMPTY_LIST.
		if (files.containsKey(filename)) {
			// The map's own list is returned, not a copy.
			return files.get(filename);
		}
		clog.info("Archive doesn't contain file: "+filename+". Setting empty value.");
		return EMPTY_LIST;
	}
	
	/**
	 * Trims all elements of array (removes unwanted whitespaces).
	 * @param array
	 */
	private static void trimArrayElements(String[] array) {
		// Each element is replaced in place, so the caller's split array itself ends up holding
		// the trimmed values.
		for (int i = 0; i < array.length; i++) {
			array[i] = array[i].trim();
		}
	}

}

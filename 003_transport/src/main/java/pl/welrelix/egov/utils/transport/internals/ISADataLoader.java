/*
 * Turns parsed ISA documents from ExtractISATransportData into rows registered with
 * TransportManager: stops, lines, each line's one or two routes with a minute offset per stop, and
 * per-stop departure timetables. loadStops fills stopsSet, which addStopsOnRoute later checks.
 * loadRoutes looks lines up by number and calls setKurs1 on them, so loadLines has to register the
 * lines first. loadTimetable collects departures per line in a nested map of stop, line and day
 * type. It writes each line out as T_Rozklady rows, then clears the map. The static stopsSet and
 * cachedAttribs keep their contents between calls.
 */
package pl.welrelix.egov.utils.transport.internals;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jboss.logging.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;
import org.joda.time.MutablePeriod;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.AttributesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.BitfieldsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.FpltabsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.RoutesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.StopSequencesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.StopsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.SubrouteAttributesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TarifsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TripAttributesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TripsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.VehiclesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.VersionsDocument;
import pl.welrelix.egov.utils.transport.TransportManager;
import pl.welrelix.egov.utils.transport.dao.T_Kursy;
import pl.welrelix.egov.utils.transport.dao.T_Kursy_Przyst;
import pl.welrelix.egov.utils.transport.dao.T_Linie;
import pl.welrelix.egov.utils.transport.dao.T_Przystanki;
import pl.welrelix.egov.utils.transport.dao.T_Rozklady;
import pl.welrelix.egov.utils.transport.extractors.ExtractISATransportData;

/**
 * Every member is static, so the two collections below belong to the class itself and are shared
 * by every load.
 */
public class ISADataLoader {

    private static final Logger clog = Logger.getLogger(ISADataLoader.class);
    /**
     * Splits driving times written as minutes:seconds; "2:30" gives 2 and 30.
     */
    private static Pattern       colonPatt    = Pattern.compile(":");
    /**
     * Filled by loadStops and read by addStopsOnRoute. Nothing here removes entries, so
     * abbreviations from earlier loads remain.
     */
    private static Set<String>   stopsSet     = new HashSet<String>(300);
    // key: trip no, value: attribs
    private static Map<String, ArrayList<String>> cachedAttribs = new HashMap<String, ArrayList<String>>(300);

    /**
     * Registers one T_Przystanki per stop element, keyed by the stop's abbreviation. The same
     * abbreviation is recorded in stopsSet.
     */
    public static void loadStops(ExtractISATransportData data) {
        StopsDocument stopsDoc = data.getStopsDoc();
        StopsDocument.Stops.Stop[] stops = stopsDoc.getStops().getStopArray();
        for (StopsDocument.Stops.Stop s : stops) {
            // Only a supplier abbreviation of "tram", in any case, gives "t"; any other value
            // gives "b".
            String type = s.getSupplierAbbreviation().equalsIgnoreCase("tram") ? "t" : "b";
            stopsSet.add(s.getStopAbbreviation());
            // The zone is the fare key found by stop number in the tarif map, or "" when the
            // number has no entry.
            T_Przystanki o_stop = new T_Przystanki(s.getStopAbbreviation(), s.getName(), type, null, null, null, getStopZone(s.getNo(), data));
            TransportManager.addToPrzystanki(s.getStopAbbreviation(), o_stop);
        }
    }

    /**
     * Registers one T_Linie per key of the routes map, under a fresh id from data. Its route text
     * is the first and last stop names of the direction "1" stop sequence.
     */
    public static void loadLines(ExtractISATransportData data) {
        Map<String, RoutesDocument> routesD = data.getRoutesDocs();
        Map<String, StopSequencesDocument> seqD = data.getStopSeqsDoc();
        Set<String> lines = routesD.keySet();
        Iterator<String> iter = lines.iterator();
        while (iter.hasNext()) {
            String line = iter.next();
            StopSequencesDocument.StopSequences.StopSequence s = getRouteDataFromStopSequence(seqD.get(line).getStopSequences()
                    .getStopSequenceArray(), "1");
            // Only the first route element of the line decides the line type.
            RoutesDocument.Routes.Route r = routesD.get(line).getRoutes().getRouteArray(0);
            String route = getFirstAndLastStop(s.getDataArray(), data);
            String type = getLineType(r.getRouteHeader(), data);
            String line_id = data.getNextIdLinii();
            String lineOper = "";
            T_Linie o_line = new T_Linie(line_id, line, route, type, null, null, null, null, lineOper);
            TransportManager.addToLinie(line_id, o_line);
        }
    }

    /**
     * For each line in the stop-sequence map, it creates a route for direction "1" and, when one
     * exists, a second route for direction "2". It attaches them to the line as kurs1 and kurs2
     * and stores each route's stops with their minute offsets.
     */
    public static void loadRoutes(ExtractISATransportData data) {
        Map<String, StopSequencesDocument> docs = data.getStopSeqsDoc();
        Set<String> lines = docs.keySet();
        Iterator<String> iter = lines.iterator();
        while (iter.hasNext()) {
            String line = iter.next();
            StopSequencesDocument.StopSequences.StopSequence[] sequences = docs.get(line).getStopSequences().getStopSequenceArray();
            String lineId = TransportManager.getIdLiniiByNumber(line);
            T_Linie oLine = TransportManager.getLinia(lineId);
            String routeId = data.getNextIdKursu();
            StopSequencesDocument.StopSequences.StopSequence route1 = getRouteDataFromStopSequence(sequences, "1");
            StopSequencesDocument.StopSequences.StopSequence route2 = getRouteDataFromStopSequence(sequences, "2");
            String route1Str = getRouteStringFromFpltabsDocument(route1, data);
            String route2Str = null;
            if (route2 != null)
                route2Str = getRouteStringFromFpltabsDocument(route2, data);
            // Direction "1" is stored with "0" and direction "2" with "1"; the text comes from the
            // matching printed timetable header.
            T_Kursy o_kurs = new T_Kursy(lineId, routeId, "l", "0", route1Str);
            oLine.setKurs1(routeId);
            TransportManager.addToKursy(routeId, o_kurs);
            addStopsOnRoute(route1, routeId, data);
            // A second route id is drawn from data only when a direction "2" sequence exists.
            if (route2 != null) {
                routeId = data.getNextIdKursu();
                o_kurs = new T_Kursy(lineId, routeId, "l", "1", route2Str);
                oLine.setKurs2(routeId);
                TransportManager.addToKursy(routeId, o_kurs);
                addStopsOnRoute(route2, routeId, data);
            }
        }
    }

    /**
     * Computes the clock time at which every trip passes each stop and files it by stop, line and
     * day type. Each time also gets the trip's subroute and trip attribute keys. After each line,
     * those times are turned into T_Rozklady rows.
     */
    public static void loadTimetable(ExtractISATransportData data) {
    	// trip numbers repeat from one timetable to the next, so attributes are cached per load
    	cachedAttribs.clear();
    	VersionsDocument.Versions.Version[] ver = data.getVersionDoc().getVersions().getVersionArray();
    	DateTimeFormatter fmt = DateTimeFormat.forPattern("dd.MM.yyyy");
    	// The first day of the first version anchors the bitfields: bit position 0 stands for this
    	// date.
    	DateTime startD = fmt.parseDateTime(ver[0].getFirstDay());
    	Map<Long, String> bitfield = mapBitfieldWithDay(startD, data);
    	// Maps stop abbreviation to line to a map holding, per day type "1".."3", a list of times
    	// and, under the day type plus ":att", the attribute keys per time.
    	Map<String, Map<String, Map<String, Object>>> stopsMap = new HashMap<String, Map<String, Map<String, Object>>>(100);
    	// Reused for every departure. Only the time of day is used later, through a time-only sort
    	// and HH:mm printing, so its date part does not matter.
    	MutableDateTime mdt = new MutableDateTime(DateTimeZone.UTC);
    	Pattern dotPatt = Pattern.compile("\\.");
    	Map<String, TripsDocument> tripDocs = data.getTripsDocs();
    	Map<String, RoutesDocument> routeDocs = data.getRoutesDocs();
    	AttributesDocument.Attributes.Attribute[] attributes = data.getAttribDoc().getAttributes().getAttributeArray();
    	SubrouteAttributesDocument.SubrouteAttributes.SubrouteAttribute[] sRouteAttribs = data.getSrouteDoc().getSubrouteAttributes().getSubrouteAttributeArray();
    	TripAttributesDocument.TripAttributes.TripAttribute[] tripAttribs = data.getTripAttribDoc().getTripAttributes().getTripAttributeArray();
    	Set<String> lines = tripDocs.keySet();
    	Iterator<String> iter = lines.iterator();
    	while (iter.hasNext()) {
    		String line = iter.next();
    		TripsDocument.Trips.Trip[] tDoc = tripDocs.get(line).getTrips().getTripArray();
    		for (TripsDocument.Trips.Trip t : tDoc) {
    			TripsDocument.Trips.Trip.TripHeader th = t.getTripHeader();
    			TripsDocument.Trips.Trip.Data[] tData = t.getDataArray();
    			// The route element must match both the trip's direction and its subroute number;
    			// its data array supplies stop abbreviations and driving times by position.
    			RoutesDocument.Routes.Route r = getRouteData(routeDocs.get(line).getRoutes(), th.getDirection(), th.getSubrouteNo());
    			RoutesDocument.Routes.Route.Data[] rd = r.getDataArray();
    			for (TripsDocument.Trips.Trip.Data td : tData) {
    				// Positions are 1-based. Departure 3 and arrival 5 visit indexes 2, 3 and 4,
    				// so the arrival stop is included.
    				int firstStop = (int) (td.getDepartureStopPosition() - 1);
    				int lastStop = (int) td.getArrivalStopPosition();
    				// A bitfield that mapBitfieldWithDay did not classify gives null. Such times
    				// are stored under null and "null:att" and are never written, because only
    				// "1".."3" are read later.
    				String dayType = bitfield.get(td.getBitfield());
    				// The first five characters are read as hours and minutes split by a dot, as
    				// in "05.30".
    				String[] split = dotPatt.split(td.getDepartureTime().substring(0, 5));
    				int hour = Integer.parseInt(split[0]);
    				// Hours of 24 or more are wrapped once, so 25 becomes 1.
    				if (hour >= 24) hour -= 24;
    				mdt.setHourOfDay(hour);
    				mdt.setMinuteOfHour(Integer.parseInt(split[1]));
    				mdt.setSecondOfMinute(0);
    				for ( int i = firstStop; i < lastStop; i++ ) {
    					// With departure 05.30 at index 0 and "2:30" on rd[0], index 0 gets
    					// 05:30:00 and index 1 gets 05:32:30, printed as 05:32.
    					MutablePeriod period = getDrivingTimeFromPreviousStop(firstStop, i, rd);
    					// add drive time from previous stop to the running departure time
    					mdt.addMinutes(period.getMinutes());
    					mdt.addSeconds(period.getSeconds());
    					// The attribute list depends only on the trip header and trip number, so
    					// every stop of one data entry gets the same keys.
    					ArrayList<String> foundAttribs = new ArrayList<String>();
    					getSubrouteAttributes(foundAttribs, th, sRouteAttribs);
    					getTripAttributes(foundAttribs, td.getInternalTripNumber(), tripAttribs);
    					// 1 level - stop id
    					Map<String, Map<String, Object>> stopMap = getStopMap(stopsMap, rd[i].getStopAbbreviation());
    					// 2 level - line id
    					Map<String, Object> lineMap = getLineMap(stopMap, line);
    					// 3 - day type (1-3): its a list of hours
    					ArrayList<DateTime> hours = getHours(lineMap, dayType);
    					// Attributes are keyed by the same DateTime object that goes into the
    					// hours list. Two departures with an equal time share one map entry, and
    					// the later one is kept.
    					Map<DateTime, String[]> attribs = getDayAttribs(lineMap, dayType);
						DateTime dt = mdt.toDateTime();
						hours.add(dt);
						attribs.put(dt, foundAttribs.toArray(new String[foundAttribs.size()]));
    				}
    			}
    		}
    		// stopsMap therefore never holds more than one line; it is cleared before the next
    		// line starts.
    		addDAORozkladObjects(attributes, stopsMap);
    		stopsMap.clear();
    	}		
	}

	/**
	 * For each stop and line, it writes one T_Rozklady per day type "1".."3" that has times, under
	 * the key stop_lineId_dayId. The hours text is built by printHours. Only the first such row
	 * carries the legend.
	 */
	private static void addDAORozkladObjects(AttributesDocument.Attributes.Attribute[] attributes,
			Map<String, Map<String, Map<String, Object>>> stopsMap) {
    	StringBuilder sbHours = new StringBuilder(200);
    	StringBuilder sbDesc = new StringBuilder(200);
		Set<String> stopsKeys = stopsMap.keySet();
		Iterator<String> iter = stopsKeys.iterator();
		while (iter.hasNext()) {
			String stop = iter.next();
			// 2 level - lines
			Map<String, Map<String, Object>> lines = stopsMap.get(stop);
			Set<String> linesKeys = lines.keySet();
			Iterator<String> iter2 = linesKeys.iterator();
			while (iter2.hasNext()) {
				String line = iter2.next();
				String lineId = TransportManager.getIdLiniiByNumber(line);
				Map<String, Object> days = lines.get(line);
				boolean legendPrinted = false;
				// Keys are collected across all three day types, so the single legend explains
				// every mark used on any day.
				String[] uniqueAttribs = collectUniqueAttributes(days);
				for ( int i = 1; i < 4; i++ ) {
					String dayId = i + "";
					ArrayList<DateTime> hours = (ArrayList) days.get(dayId);
					if (hours != null) {
						String attKey = dayId + ":att";
						if (hours.size() > 0) {
							// Sorting compares only the time of day, so wrapped hours such as
							// 00:10 come before 05:30.
							Collections.sort(hours, DateTimeComparator.getTimeOnlyInstance());
							printHours(attributes, hours, (HashMap) days.get(attKey), sbHours);
							// Once a row has taken the legend, later day types skip printLegend
							// and store null instead.
							if (!legendPrinted) {
								printLegend(attributes, uniqueAttribs, sbDesc);
							}
							T_Rozklady o_rozklad = null;
							if (legendPrinted == false) {
								String legend = null;
								// With no attributes at all, sbDesc stays empty and the legend is
								// null rather than "".
								if (sbDesc.length() > 0) legend = sbDesc.toString();
								o_rozklad = new T_Rozklady(lineId, stop, dayId, sbHours.toString(), legend);
								legendPrinted = true;
							} else {
								o_rozklad = new T_Rozklady(lineId, stop, dayId, sbHours.toString(), null);
							}
							// Both builders are reused across stops and lines, so they are emptied
							// after every row.
							TransportManager.addToRozklady(stop+"_"+lineId+"_"+dayId, o_rozklad);
							sbHours.setLength(0);
							sbDesc.setLength(0);
						}
					}
				}
			}
		}
	}

	/**
	 * Appends "abbreviation : text" for each key, separated by ", ". An empty array leaves sbDesc
	 * unchanged.
	 */
	private static void printLegend(AttributesDocument.Attributes.Attribute[] attributes, String[] uniqueAttribs,
			StringBuilder sbDesc) {
		if (uniqueAttribs.length == 0) return;
		for (int i = 0; i < uniqueAttribs.length; i++) {
			sbDesc.append(getAttribute(uniqueAttribs[i], attributes, false));
			sbDesc.append(" : ");
			sbDesc.append(getAttribute(uniqueAttribs[i], attributes, true));
			if (i < uniqueAttribs.length-1) sbDesc.append(", ");
		}
	}

	/**
	 * Writes each time as HH:mm followed by its attributes' abbreviations, comma-separated. 05:32
	 * with a key abbreviated "a", then 06:10 with none, gives "05:32a,06:10".
	 */
	private static void printHours(AttributesDocument.Attributes.Attribute[] attribs,
			ArrayList<DateTime> hours,
			HashMap<DateTime, String[]> attribMap,
			StringBuilder sbHours) {
		DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm");
		for (int i = 0; i < hours.size(); i++) {
			sbHours.append(fmt.print(hours.get(i)));
			// The lookup relies on the list and the map holding the same DateTime instances.
			String[] attribArr = attribMap.get(hours.get(i));
			// abbreviations, not description
			for (int j = 0; j < attribArr.length; j++) {
				sbHours.append(getAttribute(attribArr[j], attribs, false));
			}
			if (i < hours.size()-1) sbHours.append(",");
		}
	}

	/**
	 * Returns the union of attribute keys over day types "1".."3". The order follows HashSet
	 * iteration, and the legend follows that order.
	 */
	private static String[] collectUniqueAttributes(
			Map<String, Object> days) {
		Set<String> attribs = new HashSet<String>();
		for (int i = 1; i < 4; i++) {
			String attKey = i + ":att";
			HashMap<DateTime, String[]> attMap = (HashMap) days.get(attKey);
			if (attMap != null) {
				Set<Map.Entry<DateTime, String[]>> entries = attMap.entrySet();
				Iterator<Map.Entry<DateTime, String[]>> iter = entries.iterator();
				while (iter.hasNext()) {
					Map.Entry<DateTime, String[]> ent = iter.next();
					for (int j = 0; j < ent.getValue().length; j++) {
						attribs.add(ent.getValue()[j]);
					}
				}
			}
		}
		return attribs.toArray(new String[attribs.size()]);
	}

	/**
	 * Returns the stop's line map, creating and storing an empty one on first use.
	 */
	private static Map<String, Map<String, Object>> getStopMap(
			Map<String, Map<String, Map<String, Object>>> stopsMap,
			String key) {
		Map<String, Map<String, Object>> stopMap = null;
		if ( stopsMap.containsKey(key) ) {
			stopMap = stopsMap.get(key);
		} else {
			stopMap = new HashMap<String, Map<String, Object>>(30);
			stopsMap.put(key, stopMap);
		}
		return stopMap;
	}

	/**
	 * Returns the line's day map, creating and storing an empty one on first use.
	 */
	private static Map<String, Object> getLineMap(Map<String, Map<String, Object>> stopMap, String key) {
		Map<String, Object> lineMap = null;
		// 2 level - line id
		if ( stopMap.containsKey(key) ) {
			lineMap = stopMap.get(key);
		} else {
			lineMap = new HashMap<String, Object>(6);
			stopMap.put(key, lineMap);
		}
		return lineMap;
	}

	/**
	 * Returns the time list stored under the day type, creating it on first use. The day type may
	 * be null.
	 */
	@SuppressWarnings("unchecked")
	private static ArrayList<DateTime> getHours(Map<String, Object> lineMap, String dayType) {
		ArrayList<DateTime> hours = null;
		// 3 level - list of hours for the day type
		if (lineMap.containsKey(dayType)) {
			hours = (ArrayList<DateTime>) lineMap.get(dayType);
		} else {
			hours = new ArrayList<DateTime>(100);
			lineMap.put(dayType, hours);
		}
		return hours;
	}

	/**
	 * Returns the attribute map stored under the day type plus ":att", creating it on first use.
	 */
	@SuppressWarnings("unchecked")
	private static Map<DateTime, String[]> getDayAttribs(Map<String, Object> lineMap, String dayType) {
		HashMap<DateTime, String[]> attribMap = null;
		// 3 level - attribute table
		String key = dayType + ":att";
		if (lineMap.containsKey(key)) {
			attribMap = (HashMap<DateTime, String[]>) lineMap.get(key);
		} else {
			attribMap = new HashMap<DateTime, String[]>(100);
			lineMap.put(key, attribMap);
		}
		return attribMap;
	}

	/**
	 * Returns the first route whose direction abbreviation and subroute number both match, or
	 * null.
	 */
	private static RoutesDocument.Routes.Route getRouteData(RoutesDocument.Routes routes, String direction, long subroute) {
		RoutesDocument.Routes.Route[] rArr = routes.getRouteArray();
		for (RoutesDocument.Routes.Route r : rArr) {
			RoutesDocument.Routes.Route.RouteHeader rh = r.getRouteHeader();
			if (rh.getDirectionAbbreviation().equals(direction)) {
				if (rh.getSubrouteNo() == subroute) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * The result is cached per internal trip number until the next load, including an empty list.
	 * A null number adds nothing.
	 */
	private static void getTripAttributes(ArrayList<String> attribs, String internalTripNumber, TripAttributesDocument.TripAttributes.TripAttribute[] tripAttribs) {
		if (internalTripNumber == null) return;
		// A cache hit copies the stored keys into attribs. A miss scans tripAttribs in order and
		// caches the keys found.
		if (cachedAttribs.containsKey(internalTripNumber)) {
			attribs.addAll(cachedAttribs.get(internalTripNumber));
		} else {
			ArrayList<String> localAttr = new ArrayList<String>();
			for (TripAttributesDocument.TripAttributes.TripAttribute a : tripAttribs) {
				if (internalTripNumber.equals(a.getInternalTripNo())) {
					localAttr.add(a.getKey());
				}
			}
			attribs.addAll(localAttr);
			cachedAttribs.put(internalTripNumber, localAttr);
		}
	}

	/**
	 * Appends the key of every subroute attribute whose route, direction and subroute number all
	 * equal the trip header's. This happens on every call, without caching.
	 */
	private static void getSubrouteAttributes(ArrayList<String> attribs,
			TripsDocument.Trips.Trip.TripHeader trip,
			SubrouteAttributesDocument.SubrouteAttributes.SubrouteAttribute[] attributes) {
		for (SubrouteAttributesDocument.SubrouteAttributes.SubrouteAttribute a : attributes) {
			if (trip.getName().equals(a.getRoute()) &&
				trip.getDirection().equals(a.getDirection()) &&
				trip.getSubrouteNo() == a.getSubrouteNumber()) {
				attribs.add(a.getKey());
			}
		}
	}

	// x - current stop
	// stops len(0..x)
	private static MutablePeriod getDrivingTimeFromPreviousStop(int firstStop, int currStopIdx, RoutesDocument.Routes.Route.Data[] stops) {
		// Returns a zero period when currStopIdx is the first stop of the entry, or lies at or
		// beyond the array's length. Otherwise it returns the driving time stored on the entry
		// just before currStopIdx.
		MutablePeriod mp = new MutablePeriod();
		if (currStopIdx > firstStop) {
			for (int i = 0; i < stops.length; i++) {
				if (currStopIdx == i) {
					// The value must have two colon-separated parts; "2:30" adds 2 minutes and 30
					// seconds.
					String[] split = colonPatt.split(stops[i-1].getDrivingTime());
					mp.addMinutes(Integer.parseInt(split[0]));
					mp.addSeconds(Integer.parseInt(split[1]));
					return mp;
				}
			}
		}
		return mp;
	}

	/**
	 * Finds the bit positions of the first Friday, Saturday and Sunday on or after startD (Monday
	 * is 1, Sunday 7). It then maps each bitfield number to "1", "2" or "3". A Wednesday start (3)
	 * gives fri 2, sat 3, sun 4. A Saturday start gives 6, 0, 1.
	 */
	private static Map<Long, String> mapBitfieldWithDay(DateTime startD,
			ExtractISATransportData data) {
		int dow = startD.getDayOfWeek();
		int fri = 0, sat = 0, sun = 0;
		Map<Long, String> map = new HashMap<Long, String>(3);
		if (dow <= 5) {
			fri = 5-dow; sat = 5-dow+1; sun = 5-dow+2;
		} else if (dow == 6) {
			fri = dow; sat = 0; sun = 1;
		} else if (dow == 7) {
			fri = 5; sat = 6; sun = 0;
		}
		BitfieldsDocument.Bitfields.Bitfield[] arr = data.getBitfieldsDoc().getBitfields().getBitfieldArray();
		for ( BitfieldsDocument.Bitfields.Bitfield b : arr) {
			// The hex value is turned into binary and left-padded, so character 0 stands for
			// startD.
			BigInteger bi = new BigInteger(b.getValue(), 16);
			String bitVal = fixBitsString(bi.toString(2));
			// The checks run in order. Saturday without Sunday gives "2". Sunday without Saturday
			// gives "3". Friday without Saturday gives "1". Any other pattern, such as both
			// weekend days, gets no entry.
			if (bitVal.charAt(sat) == '1' && bitVal.charAt(sun) == '0') {
				// saturday
				map.put(b.getNo(), "2");
			} else if (bitVal.charAt(sun) == '1' && bitVal.charAt(sat) == '0') {
				// sunday
				map.put(b.getNo(), "3");
			} else if (bitVal.charAt(fri) == '1' && bitVal.charAt(sat) == '0') {
				// working day
				map.put(b.getNo(), "1");
			}
		}
		return map;
	}

	/**
	 * Left-pads with zeros to 1020 characters; "101" gets 1017 zeros in front. A longer string is
	 * returned unchanged.
	 */
	private static String fixBitsString(String bits) {
		if (bits.length() == 1020) return bits;
		StringBuilder sb = new StringBuilder(1020);
		int diff = 1020 - bits.length();
		for (int i = 0; i < diff; i++) {
			sb.append("0");
		}
		sb.append(bits);
		return sb.toString();
	}

	/**
	 * Stores one T_Kursy_Przyst per stop of the sequence, keyed routeId_abbrev_sequenceNo. The
	 * sequence number in the key keeps a stop that appears twice on a route as two separate
	 * records.
	 */
	private static void addStopsOnRoute(StopSequencesDocument.StopSequences.StopSequence stopSeq, String routeId, ExtractISATransportData data) {
		StopSequencesDocument.StopSequences.StopSequence.Data[] stops = stopSeq.getDataArray();
		// mp keeps minutes and seconds apart, so each stop stores its whole minutes: after 1:30
		// and 2:45 it holds 3 min 75 s, and the stop gets "4". Each stop stores the running total
		// from the first stop before its own leg is added.
		MutablePeriod mp = new MutablePeriod();
		String prevStop = null;
		for (StopSequencesDocument.StopSequences.StopSequence.Data stop : stops) {
			// An unknown stop number yields "", which is logged but still stored.
			String stopAbbrev = getStopAbbrev(stop.getStopNo(), data);
			if (!stopsSet.contains(stopAbbrev)) {
				clog.error("There is no stop with id: " + stop.getStopNo());
			}
			T_Kursy_Przyst o_k_p = new T_Kursy_Przyst(routeId, stopAbbrev, "" + stop.getSequenceNo(), "" + mp.toPeriod().toStandardMinutes().getMinutes());
			TransportManager.addToKursyPrzyst(routeId + "_" + stopAbbrev + "_" + stop.getSequenceNo(), o_k_p);
			// The leg to this stop is added after the record is stored. The next stop therefore
			// gets the total up to and including this leg.
			addDrivingTimeToNextStop(mp, stopSeq.getSequenceHeader(), prevStop, stopAbbrev, data);
			prevStop = stopAbbrev;
		}
	}

	/**
	 * Adds the driving time of the leg that ends at currStop. It searches the routes of the
	 * sequence's line whose direction matches. With prevStop null, the first entry for currStop
	 * counts. Otherwise the entry must directly follow one for prevStop. If nothing matches, mp is
	 * left as it was.
	 */
	private static void addDrivingTimeToNextStop(MutablePeriod mp, StopSequencesDocument.StopSequences.StopSequence.SequenceHeader seqHeader, String prevStop, String currStop, ExtractISATransportData data) {
		boolean found = false;
		// The routes map is looked up by the sequence header's name, so that name must equal a
		// line key.
		RoutesDocument.Routes.Route[] routes = data.getRoutesDocs().get(seqHeader.getName()).getRoutes().getRouteArray();
		for (RoutesDocument.Routes.Route r : routes) {
			if (r.getRouteHeader().getDirectionAbbreviation().equals(seqHeader.getDirection())) {
				RoutesDocument.Routes.Route.Data[] d = r.getDataArray();
				for (int i = 0; i < d.length; i++) {
					if (prevStop == null) {
						if (currStop.equals(d[i].getStopAbbreviation())) {
							String[] split = colonPatt.split(d[i].getDrivingTime());
							// A driving time that does not split into two parts adds nothing, but
							// still ends the search.
							if (split.length == 2) {
								mp.addMinutes(Integer.parseInt(split[0]));
								mp.addSeconds(Integer.parseInt(split[1]));
							}
							found = true;
							break;
						}
					} else {
						try {
							if ( (currStop.equals(d[i].getStopAbbreviation())) && (i-1 >= 0) && prevStop.equals(d[i-1].getStopAbbreviation()) ) {
								String[] split = colonPatt.split(d[i].getDrivingTime());
								if (split.length == 2) {
									mp.addMinutes(Integer.parseInt(split[0]));
									mp.addSeconds(Integer.parseInt(split[1]));
								}
								found = true;
								break;
							}
						}
						catch(Exception ex)
						{
							// An exception while checking one entry is logged at debug level, and
							// the scan moves on to the next entry.
							clog.debug(seqHeader.getDirection()+" "+seqHeader.getName()+" "+prevStop+" "+currStop);
						}
					}
				}
				// The first match ends the search, even if other routes in the same direction
				// contain the same leg.
				if (found) break;
			}
		}
	}

	/**
	 * The tarif map is keyed by the stop number as a decimal string.
	 */
	private static String getStopZone(long stopNo, ExtractISATransportData data) {
		HashMap<String, TarifsDocument.Tarifs.Tarif> tarifDocMap = data.getTarifDocMap();
		if (tarifDocMap.containsKey(String.valueOf(stopNo))) {
			return tarifDocMap.get(String.valueOf(stopNo)).getFareKey();
		} else {
			return "";
		}
	}

	/**
	 * The type comes from the first vehicle whose type abbreviation equals the route's default
	 * transport mode. A tram mode gives "t", anything else "b", and no match gives "". Tram names
	 * starting with "N" become "x". Bus names passing isNightBus become "n".
	 */
	private static String getLineType(RoutesDocument.Routes.Route.RouteHeader routeHeader, ExtractISATransportData data) {
		VehiclesDocument doc = data.getVehiclesDoc();
		VehiclesDocument.Vehicles.Vehicle[] vehicles = doc.getVehicles().getVehicleArray();
		String type = "";
		for (VehiclesDocument.Vehicles.Vehicle v : vehicles) {
			if (v.getVehicleTypeAbbreviation().equals(routeHeader.getDefaultTransportMode())) {
				type = (v.getTransportMode().equalsIgnoreCase("tram")) ? "t" : "b";
				break;
			}
		}
		if (type.equals("t") && routeHeader.getName().startsWith("N")) {
			type = "x";
		} else if (type.equals("b") && isNightBus(routeHeader.getName())) {
			type = "n";
		}
		return type;
	}

	/**
	 * True only for names that parse as integers from 231 to 299 inclusive; a name that does not
	 * parse counts as 0 and gives false.
	 */
	private static boolean isNightBus(String line) {
		int lineNo = 0;
		try {
			lineNo = Integer.parseInt(line);
		} catch (NumberFormatException e) {}
		if (lineNo >= 231 && lineNo <=299) {
			return true;
		}
		return false;
	}

	/**
	 * Linear search by abbreviation; returns null when no stop matches.
	 */
	private static String getStopName(String stopAbbrev, ExtractISATransportData data) {
		StopsDocument doc = data.getStopsDoc();
		StopsDocument.Stops.Stop[] stopArr = doc.getStops().getStopArray();
		for (StopsDocument.Stops.Stop s : stopArr) {
			if (s.getStopAbbreviation().equals(stopAbbrev)) {
				return s.getName();
			}
		}
		return null;
	}

	/**
	 * Linear search by stop number; returns "" when no stop matches.
	 */
	private static String getStopAbbrev(long id, ExtractISATransportData data) {
		StopsDocument.Stops.Stop[] stops = data.getStopsDoc().getStops().getStopArray();
		for (StopsDocument.Stops.Stop s : stops) {
			if (s.getNo() == id) {
				return s.getStopAbbreviation();
			}
		}
		return "";
	}

	/**
	 * Builds "first name - last name" from the first and last entries. A name that cannot be found
	 * is appended as the text null.
	 */
	private static String getFirstAndLastStop(StopSequencesDocument.StopSequences.StopSequence.Data[] stops, ExtractISATransportData data) {
		StringBuilder sb = new StringBuilder(50);
		sb.append(getStopName( getStopAbbrev(stops[0].getStopNo(), data), data));
		sb.append(" - ");
		sb.append(getStopName(getStopAbbrev(stops[stops.length-1].getStopNo(), data), data));
		return sb.toString();
	}

	/**
	 * Returns the header of the first printed timetable matching the sequence's route name and
	 * direction, or "-" when none does.
	 */
	private static String getRouteStringFromFpltabsDocument(StopSequencesDocument.StopSequences.StopSequence seq, ExtractISATransportData data) {
		FpltabsDocument fp = data.getPrintedTimetableDoc();
		FpltabsDocument.Fpltabs.Timetable[] fpt = fp.getFpltabs().getTimetableArray();
		for (FpltabsDocument.Fpltabs.Timetable tt : fpt) {
			if (tt.getRouteName().equals(seq.getSequenceHeader().getName()) && tt.getDirectionRouteVersion().equals(seq.getSequenceHeader().getDirection())) {
				return tt.getHeader();
			}
		}
		return "-";
	}

	/**
	 * Returns the first sequence whose header direction equals the given string, or null.
	 */
	private static StopSequencesDocument.StopSequences.StopSequence getRouteDataFromStopSequence(
			StopSequencesDocument.StopSequences.StopSequence[] sequences, String direction) {
		for (StopSequencesDocument.StopSequences.StopSequence seq : sequences) {
			if (seq.getSequenceHeader().getDirection().equals(direction)) {
				return seq;
			}
		}
		return null;
	}

	/**
	 * Returns the matching attribute's text when retDesc is true, otherwise its abbreviation. An
	 * unknown key gives "".
	 */
	private static String getAttribute(String attribId, AttributesDocument.Attributes.Attribute[] attribs, boolean retDesc) {
		for (AttributesDocument.Attributes.Attribute a : attribs) {
			if (a.getKey().equals(attribId)) {
				if (retDesc)
					return a.getText();
				return a.getAbbreviation();
			}
		}
		return "";
	}

}

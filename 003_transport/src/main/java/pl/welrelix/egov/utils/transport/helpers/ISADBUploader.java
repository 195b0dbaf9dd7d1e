/*
 * Builds stop and line rows from ISA timetable XML documents held by an ExtractISATransportData
 * object, prints each row as an array to standard output and then commits the connection.
 * insertStops takes the stop type from the supplier abbreviation and the zone from the tarifs
 * document. insertLines picks one route per line key and describes it by the names of its first
 * and last stops. It also takes the line type from the vehicle whose abbreviation matches the
 * route's default transport mode. Every lookup is a linear scan over the shared documents.
 */
package pl.welrelix.egov.utils.transport.helpers;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.RoutesDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.StopsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.TarifsDocument;
import pl.poznan.mim.xmlschema.de.ivu.isa.x2012.x09.x26.VehiclesDocument;
import pl.welrelix.egov.utils.transport.ExtractISATransportData;

public class ISADBUploader {

    /**
     * Method takes stops from STOP xml document, prints them as
     * stop rows and commits the connection
     * @param data
     * @throws SQLException
     */
    public static void insertStops(ExtractISATransportData data, Connection conn) throws SQLException {
        StopsDocument stopsDoc = data.getStopsDoc();

        StopsDocument.Stops.Stop[] stops = stopsDoc.getStops().getStopArray();

        for (StopsDocument.Stops.Stop s : stops) {
            // Only the exact abbreviation "TRAM" gives "t"; anything else, null included, gives
            // "b".
            String type = "TRAM".equals(s.getSupplierAbbreviation()) ? "t" : "b";

        	// przyst_no, przyst_name, przyst_typ, przyst_szer, przyst_dl, przyst_subtyp, przyst_strefa, przyst_ver
            System.out.println(Arrays.toString(new String[]{s.getStopAbbreviation(), s.getName(), type, null, null, null, getStopZone(s.getNo(), data), data.getCurrent_version()+""}));
        }

        conn.commit();
    }

    /**
     * metoda wypisuje linie i zatwierdza polaczenie
     * @param data
     * @throws SQLException
     */
    public static void insertLines(ExtractISATransportData data, Connection conn) throws SQLException {
        Map<String, RoutesDocument> docs = data.getRoutesDocs();

        Set<String> lines = docs.keySet();
        Iterator<String> iter = lines.iterator();

        while (iter.hasNext()) {
            String line = iter.next();
            RoutesDocument.Routes routes = docs.get(line).getRoutes();

            // first - find route; a line without subroute 1 in direction "1" takes its first route
            RoutesDocument.Routes.Route r = getRouteData(routes, 1, "1");
            if (r == null) r = routes.getRouteArray(0);

            // L_NUMER,L_OPIS,L_TYP,L_KURS1,L_KURS2,L_SCHEDULER,L_DATE_FROM,L_VER,L_HBY
         // l_id, l_numer, l_opis, l_typ, l_kurs1, l_kurs2, l_scheduler, l_date_from, l_ver, l_hby,
            String route = constructRoute(r.getDataArray(), data);
            String type = getLineType(r.getRouteHeader(), data);

            // A fresh id is drawn for each printed line, so calling this twice numbers the same
            // lines anew.
            System.out.println(Arrays.toString(new String[]{ExtractISATransportData.getNextIdLinii(), line, route, type, null, null, null, data.getCurrent_version()+"", null}));
        }

        conn.commit();
    }

    /**
     * Returns the fare key of the first tarif with the given stop number, or an empty string when
     * none matches.
     */
    private static String getStopZone(long stopNo, ExtractISATransportData data) {
        TarifsDocument tarifsDoc = data.getTarifDoc();

        TarifsDocument.Tarifs.Tarif[] tarifs = tarifsDoc.getTarifs().getTarifArray();

        for (TarifsDocument.Tarifs.Tarif t : tarifs) {
            if (t.getStopNo() == stopNo) {
                return t.getFareKey();
            }
        }

        return "";
    }

    /**
     * The first vehicle whose type abbreviation equals the default mode decides the type: "t" for
     * a tram mode in any letter case, otherwise "b"; with no match the result is an empty string.
     */
    private static String getLineType(RoutesDocument.Routes.Route.RouteHeader routeHeader, ExtractISATransportData data) {
        VehiclesDocument doc = data.getVehiclesDoc();

        VehiclesDocument.Vehicles.Vehicle[] vehicles = doc.getVehicles().getVehicleArray();

        for (VehiclesDocument.Vehicles.Vehicle v : vehicles) {
            if (v.getVehicleTypeAbbreviation().equals(routeHeader.getDefaultTransportMode())) {
                // seems to be it
                return v.getTransportMode().equalsIgnoreCase("tram") ? "t" : "b";
            }
        }
        return "";
    }

    /**
     * Returns the first stop with exactly this abbreviation, or null when none matches.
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
     * Stops named Alpha first and Omega last give "Alpha - Omega"; an unknown abbreviation yields
     * null, which StringBuilder appends as "null". An empty array throws an
     * ArrayIndexOutOfBoundsException.
     */
    private static String constructRoute (RoutesDocument.Routes.Route.Data[] routes, ExtractISATransportData data) {
        StringBuilder sb = new StringBuilder(50);

        sb.append(getStopName(routes[0].getStopAbbreviation(), data));
        sb.append(" - ");
        sb.append(getStopName(routes[routes.length - 1].getStopAbbreviation(), data));

        return sb.toString();
    }

    /**
     * Both subroute number and direction must match exactly; returns null when no route does.
     */
    private static RoutesDocument.Routes.Route getRouteData(RoutesDocument.Routes routes,
                                         long subroute,
                                         String direction) {
        RoutesDocument.Routes.Route[] rArr = routes.getRouteArray();

        for (RoutesDocument.Routes.Route r : rArr) {
            RoutesDocument.Routes.Route.RouteHeader header = r.getRouteHeader();

            if (header.getSubrouteNo() == subroute && direction.equals(header.getDirectionAbbreviation())) {
                return r;
            }
        }

        return null;
    }
}

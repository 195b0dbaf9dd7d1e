/*
 * Holds one stop of a course as strings: the course id, the stop id, its position in the sequence
 * and a time value, read through getters.
 */
package pl.welrelix.egov.utils.transport.dao;

public class T_Kursy_Przyst
{
    /** id kursu*/
    String id_kursu = null;
    /** id przystanku*/
    String id_przyst = null;
    /** jaki przystatnek w kolejnosci*/
    String kp_numer = null;
    /** kiedy jada*/
    String t_czas_doj = null;
    /** version */
    String ver = null;

    public T_Kursy_Przyst(
            String id_kursu, String id_przyst, String kp_numer,String t_czas_doj
          )
    {
        // Values are stored as given, with no null or format checks. ver stays null unless
        // same-package code assigns it, and toString shows it either way.
        this.id_kursu = id_kursu; this.id_przyst = id_przyst; this.kp_numer = kp_numer;
        this.t_czas_doj = t_czas_doj;
        
    }
    public String getId_kursu(){return this.id_kursu;}
    public String getId_przyst(){return this.id_przyst;}
    public String getKp_numer(){return this.kp_numer;}
    public String getT_czas_doj(){return this.t_czas_doj;}

    @Override
    public String toString() {
      return "T_Kursy_Przyst [id_kursu=" + id_kursu + ", id_przyst=" + id_przyst + ", kp_numer=" + kp_numer + ", t_czas_doj=" + t_czas_doj + ", ver=" + ver + "]";
    }

}

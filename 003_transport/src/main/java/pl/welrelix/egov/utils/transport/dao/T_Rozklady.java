/*
 * Holds one timetable entry as strings: line, stop and day ids, the hours and an extra
 * description, read through getters.
 */
package pl.welrelix.egov.utils.transport.dao;

public class T_Rozklady
{
    /** id linii */
    String id_linii = null;
    /** id przystanku */
    String id_przyst = null;
    /** id dnia, tab dni */
    String id_dnia = null;
    /** godziny */
    String r_godziny = null;
    /** opis dodatkowy */
    String r_opis = null;
    /** wersja */
    String ver = null;

    public T_Rozklady(
           String id_linii, String id_przyst, String id_dnia,String r_godziny, String r_opis
          )
    {
        this.id_linii = id_linii; this.id_przyst = id_przyst; this.id_dnia = id_dnia;
        // r_godziny is stored whole as one string; this class does not split it into separate
        // times or check its format.
        this.r_godziny = r_godziny; this.r_opis = r_opis;
    }
    public String getId_linii(){return this.id_linii;}
    public String getId_przyst(){return this.id_przyst;}
    public String getId_dnia(){return this.id_dnia;}
    public String getR_godziny(){return this.r_godziny;}
    public String getR_opis(){return this.r_opis;}
    /**
     * ver is never assigned in this class, so this returns null unless same-package code set the
     * field.
     */
    public String getVer(){return this.ver;}

    @Override
  public String toString() {
    return "T_Rozklady [id_linii=" + id_linii + ", id_przyst=" + id_przyst + ", id_dnia=" + id_dnia + ", r_godziny=" + r_godziny + ", r_opis=" + r_opis + ", ver=" + ver + "]";
  }

}

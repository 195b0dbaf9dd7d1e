/*
 * Holds one stop as strings: id, description, type, X and Y coordinates, angle and zone, read
 * through getters.
 */
package pl.welrelix.egov.utils.transport.dao;

public class T_Przystanki
{
    /** identyfikator przystanku */
    String id_przyst = null;
    /** opis */
    String p_opis = null;
    /** typ - "0 - slup, 1 - petla" */
    String p_typ = null;
    /** X */
    String p_x = null;
    /** Y */
    String p_y = null;
    /** kat przystanku */
    String p_r = null;
    /** strefa */
    String p_strefa = null;
    /** wersja */
    String ver = null;

    public T_Przystanki(
            String id_przyst, String p_opis, String p_typ, String p_x, String p_y, String p_r, String p_strefa
           )
    {
        this.id_przyst = id_przyst; this.p_opis = p_opis; this.p_typ = p_typ;
        // Coordinates and angle stay strings with no numeric parsing or range check, so any
        // conversion has to happen outside this class.
        this.p_x = p_x; this.p_y = p_y; this.p_r = p_r; this.p_strefa = p_strefa;
    }



    public String getId_przyst(){return this.id_przyst;}
    public String getP_opis(){return this.p_opis;}
    public String getP_typ(){return this.p_typ;}
    public String getP_x(){return this.p_x;}
    public String getP_y(){return this.p_y;}
    public String getP_r(){return this.p_r;}
    public String getP_strefa(){return this.p_strefa;}
    /**
     * ver is the only field the constructor does not take, so this returns null unless
     * same-package code set the field.
     */
    public String getVer(){return this.ver;}



    @Override
    public String toString() {
    return "T_Przystanki [id_przyst=" + id_przyst + ", p_opis=" + p_opis + ", p_typ=" + p_typ + ", p_x=" + p_x + ", p_y=" + p_y + ", p_r=" + p_r + ", p_strefa=" + p_strefa + ", ver=" + ver + "]";
    }

}

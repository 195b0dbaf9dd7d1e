/*
 * Describes one line as strings: ids, number, description, type, first and last stop, carrier,
 * start date and operator. Most fields are fixed at construction, but the two end stops can be
 * replaced afterwards through setKurs1 and setKurs2, so a line can be built first and its
 * terminals filled in later.
 */
package pl.welrelix.egov.utils.transport.dao;

public class T_Linie
{
    /** identyfikator linii */
    String id_linii = null;
    /** numer linii */
    String l_numer = null;
    /** dodatkowy opis */
    String l_opis = null;
    /** rodzaj linii - zwykla, letnia itp */
    String l_typ = null;
    /** przystanek poczatkowy */
    String l_kurs1 = null;
    /** przystatnek koncowy */
    String l_kurs2 = null;
    /** przewoznik */
    String l_pst = null;
    /** wersja */
    String ver = null;
    /** data od*/
    String l_date_from = null;
    /** nazwa operatora*/
    String l_operator = null;


    /**
     * Parameters follow the field order except ver, which is not taken here and stays null.
     */
    public T_Linie(
            String id_linii, String l_numer, String l_opis, String l_typ, String l_kurs1, String l_kurs2,String l_pst,String l_date_from, String l_operator
            )
    {
        this.id_linii = id_linii; this.l_numer = l_numer; this.l_opis = l_opis;
        this.l_typ = l_typ; this.l_kurs1 = l_kurs1; this.l_kurs2 = l_kurs2;
        this.l_pst = l_pst;
        this.l_date_from = l_date_from;
        this.l_operator = l_operator;
    }

    /**
     * Overwrites the last stop with no check, so passing null clears it and getL_kurs2 then
     * returns null.
     */
    public void setKurs2(String l_kurs2) {
	this.l_kurs2 = l_kurs2;
    }
    
    /**
     * Overwrites the first stop in the same way as setKurs2, with no check.
     */
    public void setKurs1(String l_kurs1) {
	this.l_kurs1 = l_kurs1;
    }

    public String getId_linii(){return this.id_linii;}
    public String getL_numer(){return this.l_numer;}
    public String getL_opis(){return this.l_opis;}
    public String getL_typ(){return this.l_typ;}
    public String getL_kurs1(){return this.l_kurs1;}
    public String getL_kurs2(){return this.l_kurs2;}
    public String getL_pst(){return this.l_pst;}
    /**
     * The start date is kept as the raw string passed in; no date parsing or validation happens in
     * this class.
     */
    public String getL_date_from(){return this.l_date_from;}
    public String getL_operator(){return this.l_operator;}

    @Override
   public String toString() {
    // ver has no getter or setter here and prints as null unless same-package code assigns it.
    return "T_Linie [id_linii=" + id_linii + ", l_numer=" + l_numer + ", l_opis=" + l_opis + ", l_typ=" + l_typ + ", l_kurs1=" + l_kurs1 + ", l_kurs2=" + l_kurs2 + ", l_pst=" + l_pst + ", ver=" + ver + ", l_date_from=" + l_date_from + ", l_operator=" + l_operator + "]";
   }

}

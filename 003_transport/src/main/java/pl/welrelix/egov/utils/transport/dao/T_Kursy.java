/*
 * Holds one course of a line as strings, read through getters with no setters, and derives k_zasad
 * from the counter when the record is built.
 */
package pl.welrelix.egov.utils.transport.dao;

public class T_Kursy
{
    /** linia*/
    String id_linii = null;
    /** id */
    String id_kursu = null;
    /** typ kursu */
    String k_rodzaj = null;
    /** "n" dla licznika 0, "z" dla licznika 1 */
    String k_zasad = null;
    /** licznik */
    String k_liczba = null;
    /** troche wiecej info */
    String k_opis = null;
    /** wersja */
    String ver = null;

    public T_Kursy(
           String id_linii, String id_kursu, String k_rodzaj,String k_liczba,String k_opis
          )
    {
        this.id_linii = id_linii; this.id_kursu = id_kursu; this.k_rodzaj = k_rodzaj;
        // k_zasad is never passed in but derived here: "0" gives "n", "1" gives "z", and any other
        // value, such as "2", leaves it null. A null k_liczba throws NullPointerException on this
        // call.
        if(k_liczba.equals("0"))this.k_zasad = "n";
        else if(k_liczba.equals("1"))this.k_zasad = "z";
        this.k_liczba = k_liczba; this.k_opis = k_opis;
    }
    public String getId_linii(){return this.id_linii;}
    public String getId_kursu(){return this.id_kursu;}
    public String getK_rodzaj(){return this.k_rodzaj;}
    public String getK_zasad(){return this.k_zasad;}
    public String getK_liczba(){return this.k_liczba;}
    public String getK_opis(){return this.k_opis;}

    @Override
    public String toString() {
      // ver is not set by the constructor, so it prints as null unless code in the same package
      // assigns the field.
      return "T_Kursy [id_linii=" + id_linii + ", id_kursu=" + id_kursu + ", k_rodzaj=" + k_rodzaj + ", k_zasad=" + k_zasad + ", k_liczba=" + k_liczba + ", k_opis=" + k_opis + ", ver=" + ver + "]";
    }

}

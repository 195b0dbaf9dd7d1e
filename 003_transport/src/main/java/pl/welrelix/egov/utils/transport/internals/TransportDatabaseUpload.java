/*
 * Turns one pipe-split timetable record into objects registered in TransportManager's in-memory
 * maps, to be inserted later by the caller. Columns are read by position: 0 stop id, 1 stop name
 * with an optional zone prefix, 2 date, 3 line number, 4 type, 5 to 7 times, 8 line description, 9
 * description, 10 k_liczba, 11 route. A new line also gets a new kurs. A known line reuses the
 * kurs for this k_liczba or gains a second one. Each record adds or replaces one stop and three
 * rozklady entries. The kurs's stop sequence is added once per kurs.
 */
package pl.welrelix.egov.utils.transport.internals;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

import pl.welrelix.egov.utils.transport.TransportManager;
import pl.welrelix.egov.utils.transport.dao.T_Kursy;
import pl.welrelix.egov.utils.transport.dao.T_Kursy_Przyst;
import pl.welrelix.egov.utils.transport.dao.T_Linie;
import pl.welrelix.egov.utils.transport.dao.T_Przystanki;
import pl.welrelix.egov.utils.transport.dao.T_Rozklady;
import pl.welrelix.egov.utils.transport.extractors.ExtractTransportData;

public class TransportDatabaseUpload{

	/**
	 * Messages go to the ExtractTransportData logger category, so they appear alongside the
	 * extractor's own log.
	 */
	private final Logger clog = Logger.getLogger(ExtractTransportData.class);
	
	public void databaseUpload(String[] colArr,Connection conn) {
		String id_przyst=null;
		String sql=null;
		String id_linii=null;
		String p_strefa=null;
		String przyst_name=null;
		try {
			int id=0;
			// Values are trimmed in place, and blank ones become null, so " 12 | |x" yields "12",
			// null, "x".
			for(String value : colArr){
				colArr[id]=value.trim();
				if (colArr[id].equals("")){
					colArr[id]=null;
				}
				id++;
			}
			// przystanki [1]
			id_przyst = colArr[0];
			// "(B)Rynek" gives name "Rynek" and zone B, "(C)..." gives zone C, and an unprefixed
			// name gives zone A; a blank column leaves both null.
			if (colArr[1]!=null){
				if(colArr[1].startsWith("(B)")) {
					przyst_name = colArr[1].substring(3);	p_strefa = "B";
				} else if(colArr[1].startsWith("(C)"))  {
					przyst_name = colArr[1].substring(3);	p_strefa = "C";
				} else {
					przyst_name = colArr[1];	p_strefa = "A";
				}
			}
			// linie
			String l_date_from = colArr[2];
			String l_numer = colArr[3];
			// A blank type, k_liczba or route column, or a record shorter than 12 columns, throws
			// here or below and is handled by the catch at the end.
			String l_typ = colArr[4].toLowerCase();
	         String times[] = {
	            colArr[5],
	            colArr[6],
	            colArr[7]
	         };
	         clog.debug(">>>>>>>>>>scheduler: "+colArr[5]+" "+colArr[6]+" "+colArr[7]);
	         

	        String l_opis = colArr[8];
	        String opis   = colArr[9];
			String k_liczba = colArr[10];
			String t_trasa[] = colArr[11].split(";");

			id_linii= TransportManager.getIdLiniiByNumber(l_numer);
			
			String id_kursu=null;
			// For an unknown line number, fresh line and kurs ids are drawn; k_liczba "1" stores
			// the kurs in kurs2, and any other value stores it in kurs1.
			if (id_linii==null){
				//insert into linie, got id is next
				//insert into kursy, for linia got id, type l, got id is next,
				id_linii=ExtractTransportData.getNextIdLinii();
				id_kursu=ExtractTransportData.getNextIdKursu();
				T_Linie o_linia=new T_Linie(id_linii, l_numer, l_opis, l_typ,null,null,null, l_date_from,null);
				if (k_liczba.equals("1")){
					o_linia.setKurs2(id_kursu);
				}				else{
					o_linia.setKurs1(id_kursu);
				}
				TransportManager.addToLinie(id_linii,o_linia);
				T_Kursy o_kurs=new T_Kursy(id_linii,id_kursu,"l",k_liczba,l_opis);
				TransportManager.addToKursy(id_kursu,o_kurs);
			}else{
				List<T_Kursy> l =TransportManager.getKursyByIdLinii(id_linii);
				String count= l.size()+"";
				// Exactly one kurs: the same k_liczba reuses it, while a different one creates a
				// second kurs and fills the other slot. Zero or two or more kursy fall to
				// getIdKursu.
				if (count.equals("1"))	{
					if(k_liczba.equals(l.get(0).getK_liczba())) {
						id_kursu=getIdKursu(id_linii, k_liczba);
					}	else	{ 
						//k_liczba is 1 while 1 exists ->insert into kursy, for linia got id, type l, got id is next,
						id_kursu=ExtractTransportData.getNextIdKursu();
						T_Kursy o_kurs=new T_Kursy(id_linii,id_kursu,"l",k_liczba,l_opis);
						TransportManager.addToKursy(id_kursu,o_kurs);
						T_Linie obj=TransportManager.getLinia(id_linii);
						if (k_liczba.equals("1")){
							obj.setKurs2(id_kursu);
						}else{
							obj.setKurs1(id_kursu);
						}
					}
				}else{
					id_kursu=getIdKursu(id_linii, k_liczba);
				}
			}
			
			// przystanki
			T_Przystanki o_przystanek =new T_Przystanki(id_przyst,przyst_name,l_typ,null,null,null,p_strefa);
			TransportManager.addToPrzystanki(id_przyst,o_przystanek);
			updateKursyPrzystanki(t_trasa, conn, id_kursu);

			// rozklady
			id = 1;
			for (String time: times){
			   T_Rozklady o_rozklad = new T_Rozklady(id_linii, id_przyst, String.valueOf(id), time, opis);
			   TransportManager.addToRozklady(id_przyst+"_"+id_linii+"_"+id,o_rozklad);
			   id++;
			}
			
		} catch (Exception ex) {
			try {  conn.rollback(); } catch (SQLException exx){ 
				clog.error("#### Rollback Exception: "+exx+"\nSQL: "+sql+"id_linii: "+id_linii+" id_przyst:"+id_przyst);
				exx.printStackTrace();
			}
			    clog.error("#### TransportDatabaseUpload. Exception: "+ex+"\nSQL: "+sql+"id_linii: "+id_linii+" id_przyst:"+id_przyst);

			
		}		     
	}


	/**Selects from linia the right kurs id given k_liczba
	 * @param idLinii
	 * @param kLiczba
	 * @return
	 */
	private String getIdKursu(String idLinii, String kLiczba) {
		T_Linie obj=TransportManager.getLinia(idLinii);
		if (kLiczba.equals("0")){
			return obj.getL_kurs1();
		}else{
		    return obj.getL_kurs2();
		}
	}

	/**Updates kursy_przyst table only once per kurs id (Doesn't care about k_liczba)
	 * @param t_trasa
	 * @param conn
	 * @param id_kursu
	 * @throws SQLException
	 */
	private void updateKursyPrzystanki(String[] t_trasa, Connection conn, String id_kursu) throws SQLException {
		//insert once per kurs, rather than per column k_liczba>1 2 3
		if (!TransportManager.existsKursyPrzyst(id_kursu)){					
			   if (!t_trasa[2].split(",")[0].equals("")){
			     int length=t_trasa.length;
			     String t_czas_doj = "0"; //default to 0
			     // Route "A;2,B;3,C;5,D" gives A at 1 with time 0, B at 2 with time 3, C at 3 with
			     // time 5. The last entry is never stored, and each stop takes the time from the
			     // entry after it.
			     for (int i=0; i<length-1;i++){	       
			       //id_kursu,id_przyst,k_kol,t_czas_doj
			       String [] tmp=t_trasa[i].split(",");
			       String id_przyst = null;
			       if (tmp.length==1){
			         id_przyst=tmp[0].trim();
			       } else {
                    id_przyst = tmp[1].trim();
                    if (i < length - 1) {
                        String[] tmp1 = t_trasa[i+1].split(",");
                        if (tmp1[0] != null) {
                            t_czas_doj = tmp1[0].trim();
                        }
                    }
			       }
			       T_Kursy_Przyst o_k_p = new T_Kursy_Przyst(id_kursu,id_przyst, (i+1)+"",t_czas_doj);
			       TransportManager.addToKursyPrzyst(id_kursu+"_"+id_przyst+"_"+(i+1),o_k_p);
			}	           
		   }
		}		
	}


}

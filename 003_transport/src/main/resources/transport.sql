-- The tables that the timetable loaders read and write.
CREATE TABLE T_TRANSPORT (
  id             NUMBER(10) PRIMARY KEY,
  load_date_bus  DATE,
  load_date_tram DATE,
  at_file        BLOB,
  enabled        VARCHAR2(1),
  ver            NUMBER(10)
);

CREATE TABLE t_versions (
  ver    NUMBER(10) PRIMARY KEY,
  v_from DATE,
  v_to   DATE
);

CREATE TABLE T_PROPERTIES (
  enabled VARCHAR2(1),
  updated DATE
);
INSERT INTO T_PROPERTIES (enabled, updated) VALUES ('y', sysdate);

CREATE TABLE T_LINIE (
  id_linii    NUMBER(10),
  l_numer     VARCHAR2(20),
  l_opis      VARCHAR2(4000),
  l_typ       VARCHAR2(10),
  l_kurs1     NUMBER(10),
  l_kurs2     NUMBER(10),
  l_pst       VARCHAR2(100),
  ver         NUMBER(10),
  l_date_from DATE,
  l_operator  VARCHAR2(100)
);

CREATE TABLE T_PRZYSTANKI (
  id_przyst VARCHAR2(40),
  p_opis    VARCHAR2(400),
  p_typ     VARCHAR2(10),
  p_x       VARCHAR2(40),
  p_y       VARCHAR2(40),
  p_r       VARCHAR2(40),
  p_strefa  VARCHAR2(10),
  ver       NUMBER(10)
);

CREATE TABLE T_KURSY (
  id_linii NUMBER(10),
  id_kursu NUMBER(10),
  k_rodzaj VARCHAR2(10),
  k_liczba VARCHAR2(10),
  k_opis   VARCHAR2(4000),
  k_zasad  VARCHAR2(10),
  ver      NUMBER(10)
);

CREATE TABLE T_KURSY_PRZYST (
  id_kursu   NUMBER(10),
  id_przyst  VARCHAR2(40),
  kp_numer   NUMBER(10),
  t_czas_doj VARCHAR2(10),
  ver        NUMBER(10)
);

CREATE TABLE T_ROZKLADY (
  id_linii  NUMBER(10),
  id_przyst VARCHAR2(40),
  id_dnia   NUMBER(10),
  r_godziny VARCHAR2(4000),
  r_opis    VARCHAR2(4000),
  ver       NUMBER(10)
);

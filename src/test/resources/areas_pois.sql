-- Carto areas and lines, buildings (two with a 3D landmark), POIs, city centres and address points.
-- Geometry links 2001..2010 are not road links (no RDF_NAV_LINK rows).
insert into RDF_LINK_GEOMETRY (LINK_ID, SEQ_NUM, LAT, LON, ZLEVEL) values
  (2001, 0, 5251000, 1336000, 0), (2001, 1, 5251000, 1338000, 0), (2001, 2, 5253000, 1338000, 0),
  (2002, 0, 5251000, 1336000, 0), (2002, 1, 5253000, 1336000, 0), (2002, 2, 5253000, 1338000, 0),
  (2003, 0, 5251500, 1336500, 0), (2003, 1, 5251500, 1337000, 0), (2003, 2, 5252000, 1337000, 0), (2003, 3, 5251500, 1336500, 0),
  (2004, 0, 5252000, 1345000, 0), (2004, 1, 5252000, 1355000, 0), (2004, 2, 5254000, 1355000, 0), (2004, 3, 5252000, 1345000, 0),
  (2005, 0, 5250500, 1339000, 0), (2005, 1, 5250500, 1339500, 0), (2005, 2, 5251000, 1339000, 0), (2005, 3, 5250500, 1339000, 0),
  (2006, 0, 5252500, 1335500, 0), (2006, 1, 5252500, 1337500, 0), (2006, 2, 5253500, 1339000, 0),
  (2007, 0, 5250200, 1335000, 1), (2007, 1, 5250400, 1336000, 1),
  (2008, 0, 5252000, 1339000, 0), (2008, 1, 5252000, 1339200, 0), (2008, 2, 5252200, 1339200, 0), (2008, 3, 5252200, 1339000, 0), (2008, 4, 5252000, 1339000, 0),
  (2009, 0, 5252500, 1339500, 0), (2009, 1, 5252500, 1339700, 0), (2009, 2, 5252700, 1339500, 0), (2009, 3, 5252500, 1339500, 0),
  (2010, 0, 5253000, 1341000, 0), (2010, 1, 5253000, 1341200, 0), (2010, 2, 5253200, 1341000, 0), (2010, 3, 5253000, 1341000, 0);

-- Names: carto 1 and 5 (owner C), named places 900 and 901 (owner A), building 31 (owner B); one exonym left out.
insert into RDF_FEATURE_NAME values (501, 'Tiergarten', 'GER'), (502, 'Wannsee', 'GER'), (503, 'Spree', 'GER'),
  (504, 'Ringbahn', 'GER'), (505, 'Fernsehturm', 'GER'), (506, 'Animal Garden', 'ENG');
insert into RDF_FEATURE_NAME_TRANS values (501, 'Animal Garden'), (503, 'Spree'), (505, 'TV Tower');
insert into RDF_FEATURE_NAMES values (1, 501, 'B', 'N', 'C'), (1, 506, 'B', 'Y', 'C'), (900, 502, 'B', 'N', 'A'),
  (5, 503, 'B', 'N', 'C'), (901, 504, 'B', 'N', 'A'), (31, 505, 'B', 'N', 'B');

-- Areas: a park with a hole (ring of links 2001 and inverted 2002, hole 2003), a lake across the
-- tile edge at longitude 13.5, an unnamed wood, and an object of an undefined category.
insert into RDF_CARTO values (1, 900103, null), (2, 500412, 900), (3, 900150, null), (4, 2000123, null),
  (5, 500400, null), (6, 1700201, 901);
insert into RDF_CARTO_FACE values (1, 11), (2, 12), (3, 13), (4, 14);
insert into RDF_FACE_LINK (FACE_ID, LINK_ID, SEQ_NUM, IS_EXTERIOR, INVERTED) values
  (11, 2001, 0, 'Y', 'N'), (11, 2002, 1, 'Y', 'Y'), (11, 2003, 2, 'N', 'N'),
  (12, 2004, 0, 'Y', 'N'), (13, 2005, 0, 'Y', 'N'), (14, 2005, 0, 'Y', 'N'),
  (21, 2008, 0, 'Y', 'N'), (22, 2009, 0, 'Y', 'N'), (23, 2010, 0, 'Y', 'N');
-- Lines: a river and a railway.
insert into RDF_CARTO_LINK values (5, 2006, 'N'), (6, 2007, 'Y');

-- Buildings: 31 named with a 3D landmark (file TOWER_L.OBJ), 32 without CF, 33 with CHURCH_L.OBJ.
insert into RDF_BUILDING values (31, 1907404, 368, 5), (32, 1907403, 20, 3), (33, 1907403, 40, null);
insert into RDF_BUILDING_FACE values (31, 21), (32, 22), (33, 23);
insert into RDF_CF_BUILDING values (41, 31), (43, 33);
insert into RDF_FILE values (51, 'TOWER_L.OBJ', 1), (52, 'CHURCH_L.OBJ', 1);
insert into RDF_FILE_FEATURE values (51, 41, 'V'), (52, 43, 'V');
insert into RDF_POI values (61, 5999, 'Y'), (62, 5999, 'N');
insert into RDF_POI_FEATURE values (41, 61, 'V'), (43, 62, 'V');

-- POIs: a restaurant of a chain, a hotel (Polish name, translation not appended) in the next tile,
-- and a POI of an undefined category.
insert into RDF_LOCATION values (101, 5250500, 1335500), (102, 5251500, 1341500), (103, 5252000, 1336000),
  (104, 5251700, 1340500), (105, 5252300, 1340100);
insert into RDF_POI values (71, 5800, null), (72, 7011, 'Y'), (73, 1234567, 'N');
insert into RDF_POI_ADDRESS values (71, 101), (72, 102), (73, 103);
insert into RDF_POI_NAME values (701, 'Zur Post', 'GER'), (702, 'Hotel Polski', 'POL'), (703, 'Kiosk', 'GER');
insert into RDF_POI_NAME_TRANS values (701, 'At the Post'), (702, 'Polish Hotel');
insert into RDF_POI_NAMES values (71, 701, 'N', 'B'), (72, 702, 'N', 'B'), (73, 703, 'N', 'B');
insert into RDF_POI_CHAINS values (71, 81);

-- City centres: a capital, and a neighbourhood without capital flag.
insert into RDF_CITY_POI values (91, 104, 4444, 'Y', 3500000, 'DEU', 'DEU'), (92, 105, 9709, null, 12000, null, null);
insert into RDF_CITY_POI_NAME values (901, 'Berlin', 'GER'), (902, 'Mitte', 'GER');
insert into RDF_CITY_POI_NAME_TRANS values (902, 'Centre');
insert into RDF_CITY_POI_NAMES values (91, 901, 'N', 'B'), (92, 902, 'N', 'B');

-- Address points: one with display position and building name, one without.
insert into RDF_ADDRESS_POINT values (111, 5250100, 1335100, 5250150, 1335150, 'Rathaus', 'Hauptstrasse 1'),
  (112, 5250200, 1335200, null, null, null, 'Hauptstrasse 2');

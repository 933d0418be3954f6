-- A handful of road links over two tiles of 0.1 degrees (the tile edge is at longitude 13.4).
insert into RDF_NODE values (1, 5250000, 1335000, 0), (2, 5250000, 1342000, 0), (3, 5251000, 1336000, 0), (4, 5251000, 1337000, 1),
  (5, 5252000, 1341000, 0), (6, 5252000, 1343000, 0), (7, 5253000, 1336000, 0), (8, 5253000, 1338000, 0);
insert into RDF_LINK (LINK_ID, REF_NODE_ID, NONREF_NODE_ID) values (1001, 1, 2), (1002, 3, 4), (1003, 5, 6), (1004, 7, 8), (1005, 2, 5);
insert into RDF_LINK_GEOMETRY values (1001, 0, 5250000, 1335000, 0), (1001, 1, 5250000, 1338000, 0), (1001, 2, 5250000, 1342000, 0),
  (1002, 0, 5251000, 1336000, 0), (1002, 1, 5251000, 1337000, 1),
  (1003, 0, 5252000, 1341000, 0), (1003, 1, 5252000, 1343000, 0),
  (1004, 0, 5253000, 1336000, 0), (1004, 1, 5253000, 1338000, 0),
  (1005, 0, 5250000, 1342000, 0), (1005, 1, 5252000, 1341000, 0);
insert into RDF_NAV_LINK_STATUS values (1, 'Y', 'N'), (2, 'N', 'Y');
insert into RDF_NAV_LINK (LINK_ID, FUNCTIONAL_CLASS, STATUS_ID, ACCESS_ID, SPEED_CATEGORY, TRAVEL_DIRECTION, INTERSECTION_CATEGORY, ISO_COUNTRY_CODE, FROM_REF_SPEED_LIMIT, TO_REF_SPEED_LIMIT)
  values (1001, 1, 1, 1, 2, 'B', 0, 'DEU', 100, 100), (1002, 2, 2, 1, 5, 'F', 0, 'DEU', 50, null),
  (1003, 3, 2, 1, 6, 'B', 0, 'DEU', 50, 50), (1004, 5, 2, 1, 8, 'B', 0, 'DEU', 30, 30), (1005, 4, 1, 1, 6, 'T', 0, 'DEU', null, 70);
insert into RDF_ROAD_NAME values (1, 'Hauptstrasse', 'GER', 'N', 'B'), (2, 'Bergweg', 'GER', 'N', 'B'), (3, 'Hill Road', 'ENG', 'Y', 'B');
insert into RDF_ROAD_NAME_TRANS values (2, 'Mountain Way');
insert into RDF_ROAD_LINK values (1001, 1), (1002, 2), (1002, 3), (1003, 1);

-- Attributes of the road fixture's links (1001 FC1 on two tiles, 1002 FC2, 1003 FC3, 1005 FC4, 1004 FC5).
-- 1001 (nodes 1-2), 1005 (2-5) and 1003 (5-6) form a chain; 1002 (3-4) and 1004 (7-8) stand alone.
update RDF_LINK set LEFT_ADMIN_PLACE_ID = 1000, RIGHT_ADMIN_PLACE_ID = 1000 where LINK_ID = 1001;
update RDF_LINK set LEFT_ADMIN_PLACE_ID = 1000, RIGHT_ADMIN_PLACE_ID = 1001 where LINK_ID = 1003;
insert into RDF_ADMIN_HIERARCHY values (1000, 10, 20, null, 1000, null), (1001, 10, 20, 30, 1001, 1500);
update RDF_NAV_LINK set TOLLWAY = 'Y' where LINK_ID = 1001;
-- Roundabouts: 1001 with 1005 (they meet at node 2), and 1004 alone.
update RDF_NAV_LINK set INTERSECTION_CATEGORY = 4 where LINK_ID in (1001, 1004, 1005);
insert into RDF_ACCESS values (1, 'Y', 'Y', 'N', 'N', 'N', 'Y', 'N', 'N', 'Y'), (2, 'N', 'N', 'N', 'N', 'N', 'Y', 'Y', 'N', 'N');
insert into RDF_COUNTRY values ('DEU', 'K');
insert into RDF_LINK_TMC values (1001, 'D', 1, '+', 12345, 'N'), (1003, 'D', 1, '-', 20001, 'P'), (1003, 'D', 1, '+', 20002, 'N');
-- Condition 11 (type 7) drives 1005 against its direction to node 2, then 1001 to node 1; divider 5 leads
-- from 1003 into 1005 at node 5; truck condition 21 (type 25) is on 1002, driven forward.
insert into RDF_NAV_STRAND values (1, 0, 1005, 2), (1, 1, 1001, 2), (3, 0, 1002, 4);
insert into RDF_CONDITION values (11, 7, 1, 1), (21, 25, 3, 2);
insert into RDF_CONDITION_RDM values (11, 1, 1);
insert into RDF_CONDITION_DIVIDER values (5, 12, 1003, 1005, 5);
insert into RDF_CONDITION_TRANSPORT (CONDITION_ID, TIME_OVERRIDE, WEIGHT_RESTRICTION, HEIGHT_RESTRICTION, DIRECTION_CLOSURE) values (21, 0, 7500, 400, 1);
insert into RDF_LINK_HEIGHT values (1001, 30, 50, 40, 30, 50);
-- ADAS: a shape point inside 1002, node slopes at both its ends, a curvature from 1001 into 1005 at node 2.
insert into ADAS_LINK_GEOMETRY values (1002, 1, 5251000, 1336500, 120, 200, 90000, 10, 'Y');
insert into ADAS_NODE values (2, 5250000, 1342000, 50), (3, 5251000, 1336000, 100), (4, 5251000, 1337000, 140), (5, 5252000, 1341000, 60);
insert into ADAS_NODE_SLOPE values (3, 1002, 'R', 150), (4, 1002, 'N', 100);
insert into ADAS_NODE_CURVATURE values (2, 1001, 1005, 45000, 20);

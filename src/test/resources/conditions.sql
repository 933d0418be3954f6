-- Conditions on the road fixture's links (1001 FC1 over two tiles, 1002 FC2, 1003 FC3, 1005 FC4, 1004 FC5).
insert into RDF_ACCESS values (1, 'Y', 'Y', 'Y', 'Y', 'N', 'Y', 'N', 'Y', 'Y'), (2, 'Y', 'Y', 'Y', 'Y', 'N', 'Y', 'Y', 'Y', 'Y');
-- 10 turn restriction 1001 -> 1005; 20, 22 traffic signals; 21, 23 driver alerts (sign types 12 and 3);
-- 30, 31 toll conditions; 40, 41 transport restrictions on 1005 (closure 2 and 1); 42 another transport type.
insert into RDF_NAV_STRAND values (10, 0, 1001, 2), (10, 1, 1005, null), (20, 0, 1003, 6), (21, 0, 1001, 1), (21, 1, 1005, 5),
  (22, 0, 1001, 1), (23, 0, 1004, 8), (30, 0, 1001, 2), (31, 0, 1004, 7), (40, 0, 1005, 2), (41, 0, 1005, 5), (42, 0, 1001, 1);
insert into RDF_CONDITION values (10, 7, 10, 1), (11, 13, null, 1), (20, 11, 20, 1), (21, 16, 21, 1), (22, 11, 22, 1), (23, 16, 23, 1),
  (30, 1, 30, 1), (31, 3, 31, 1), (40, 23, 40, 1), (41, 23, 41, 2), (42, 25, 42, 1);
insert into RDF_LANE values (1, 1003);
insert into RDF_LANE_NAV_STRAND values (11, 1, 5, 0);
insert into RDF_CONDITION_DIVIDER values (12, 9, 1002, 1004, 4);
insert into RDF_CONDITION_DRIVER_ALERT values (21, 12, 1, 2), (23, 3, 2, 1);
insert into RDF_CONDITION_TRANSPORT (CONDITION_ID, WEIGHT_RESTRICTION, HEIGHT_RESTRICTION, WIDTH_RESTRICTION, DIRECTION_CLOSURE)
  values (40, 7500, null, null, 2), (41, null, 400, 250, 1);

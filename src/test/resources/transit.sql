-- Public transport (DCT_*, STL_*): company 1, system 10, line 100 (route 1000, stops 11 -> 12 over segment 501,
-- a tunnel link), line 200 (route 2000, stops 13 -> 14 far east, no segment: a straight line between the stops).
insert into DCT_COMPANY values (1);
insert into DCT_COMPANY_NAME values (1, 'BVG', 'N', 'B');
insert into DCT_SYSTEM values (10, 1);
insert into DCT_SYSTEM_NAME values (10, 'U-Bahn', 'N', 'B');
insert into DCT_LINE values (100, 10, 9997012, 'FF0000', '00FF00'), (200, 10, 9997013, '0000FF', null);
insert into DCT_LINE_NAME values (100, 'U1', 'N', 'B'), (100, 'Line One', 'Y', 'B'), (200, 'U2', 'N', 'B');
insert into DCT_ROUTE values (1000, 100), (2000, 200);
insert into DCT_ROUTE_STOP values (1000, 1, 11), (1000, 2, 12), (2000, 1, 13), (2000, 2, 14);
insert into DCT_STOP values (11, 5250000, 1335000), (12, 5251000, 1336000), (13, 3561000, 13970003), (14, 3569000, 13971003);
insert into DCT_STOP_NAME values (11, 'Alex', 'N', 'B'), (12, 'Berg', 'N', 'B'), (12, 'Mountain', 'Y', 'B'), (13, 'Kreuz', 'N', 'B'), (14, 'Ufer', 'N', 'B');
insert into DCT_STOP_GROUP_MEMBER values (12, 50);
insert into DCT_STOPGROUP_NAME values (50, 'Berg Gruppe', 'N', 'B');
insert into STL_SEGMENT values (501, 11, 12);
insert into STL_LINKS values (501, 1, 9001);
insert into STL_LINK values (9001, 'Below', 'Y');
insert into STL_LINK_GEOMETRY values (9001, 0, 5250000, 1335000), (9001, 1, 5250500, 1335500), (9001, 2, 5251000, 1336000);

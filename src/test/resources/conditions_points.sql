-- Points and lines on the road fixture: an overview road, sign posts, natural guidance, junction views.
-- Overview road 510 between intersections 501 (node 1) and 502 (node 6).
insert into RDF_CF values (501, 'I', null, null), (502, 'O', null, null), (510, 'R', 501, 502);
insert into RDF_CF_NODE values (501, 1), (502, 6);
insert into RDF_CF_LINK values (510, 1001), (510, 1005), (510, 1003);
-- Sign 601 on link 1001 towards 1003 (nonref node nearer), 602 on 1003 towards 1004 (ref node nearer).
insert into RDF_SIGN_ORIGIN values (601, 1001), (602, 1003);
insert into RDF_SIGN_DESTINATION values (601, 1, 1003), (601, 2, 1004), (602, 1, 1004);
-- Natural guidance on a link whose geometry ends with SEQ_NUM 999999: 701 in direction T, 702 both ways.
insert into RDF_LINK_GEOMETRY values (1006, 0, 5254000, 1339000, 0), (1006, 999999, 5254000, 1341000, 0);
insert into RDF_ASSO values (701), (702);
insert into RDF_ASSO_LINK values (701, 1006), (702, 1006);
insert into RDF_ASSO_NATURAL_GUIDANCE values (701, 'T'), (702, 'B');
insert into RDF_ASSO_NAMES values (701, 1, 'B', 'N'), (702, 2, 'B', 'N');
insert into RDF_ASSO_NAME values (1, 'Rathaus'), (2, 'Kirche');
-- Junction views: 801 at node 4 with a junction view and a sign-as-real file, 802 at node 6 with a junction view only.
insert into RDF_NAV_STRAND values (801, 0, 1002, 4), (802, 0, 1003, 6);
insert into RDF_CONDITION values (801, 20, 801, null), (802, 20, 802, null);
insert into RDF_FILE values (901, 'jv_801.png', 34), (902, 'SAR_801.SVG', 25), (903, 'JV_802.PNG', 34);
insert into RDF_FILE_FEATURE values (901, 801, 'O'), (902, 801, 'O'), (903, 802, 'O');

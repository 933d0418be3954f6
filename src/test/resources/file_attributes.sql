-- Toll conditions for the toll cost XML: 501 on link 1001 at its non-reference node 2 (FC1, two tiles),
-- 502 on link 1003 at its reference node 5 (FC3). Pay point 503 of the XML has no condition.
insert into RDF_NAV_STRAND (NAV_STRAND_ID, SEQ_NUM, LINK_ID, NODE_ID) values (601, 0, 1001, 2), (602, 0, 1003, 5);
insert into RDF_CONDITION (CONDITION_ID, CONDITION_TYPE, NAV_STRAND_ID) values (501, 11, 601), (502, 11, 602);

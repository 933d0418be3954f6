-- The tables of an RDF map database that the layer compilers read, empty. rdf_fixture.sql fills a few.
create table RDF_NODE (NODE_ID numeric(10) primary key, LAT numeric(10), LON numeric(10), ZLEVEL numeric(2));
create table RDF_LINK (LINK_ID numeric(10) primary key, REF_NODE_ID numeric(10), NONREF_NODE_ID numeric(10), LEFT_ADMIN_PLACE_ID numeric(10), RIGHT_ADMIN_PLACE_ID numeric(10));
create table RDF_LINK_GEOMETRY (LINK_ID numeric(10), SEQ_NUM numeric(6), LAT numeric(10), LON numeric(10), ZLEVEL numeric(2));
create table RDF_NAV_LINK (LINK_ID numeric(10) primary key, FUNCTIONAL_CLASS numeric(1), STATUS_ID numeric(10), ACCESS_ID numeric(10), SPEED_CATEGORY numeric(1), TRAVEL_DIRECTION char(1), INTERSECTION_CATEGORY numeric(1), ISO_COUNTRY_CODE char(3), FROM_REF_SPEED_LIMIT numeric(3), TO_REF_SPEED_LIMIT numeric(3), TOLLWAY char(1), BOAT_FERRY char(1), RAIL_FERRY char(1), CONTROLLED_ACCESS char(1), MULTI_DIGITIZED char(1));
create table RDF_NAV_LINK_STATUS (STATUS_ID numeric(10) primary key, LONG_HAUL_NAV char(1), URBAN char(1));
create table RDF_ROAD_LINK (LINK_ID numeric(10), ROAD_NAME_ID numeric(10));
create table RDF_ROAD_NAME (ROAD_NAME_ID numeric(10), STREET_NAME varchar(180), LANGUAGE_CODE char(3), IS_EXONYM char(1), NAME_TYPE char(1));
create table RDF_ROAD_NAME_TRANS (ROAD_NAME_ID numeric(10), STREET_NAME varchar(180));

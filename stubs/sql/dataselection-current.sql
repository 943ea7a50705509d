-- Stand-in for the current data selection analyzer, which is not here: a current database with the
-- columns the upgrade writes. Run with Derby's ij, as README.md shows.
CREATE TABLE connectionsv2 (conn_name varchar(60) PRIMARY KEY, conn_env varchar(20), conn_server varchar(60),
    conn_userid varchar(20), conn_password varchar(60), conn_port int, conn_lastload timestamp,
    conn_lastsystem varchar(50), conn_conntype int);
INSERT INTO connectionsv2 VALUES ('e1dev_DV920_JDE', 'DV920', 'e1dev', 'JDE', 'secret4', 7001, NULL, NULL, 0);
CREATE TABLE cachedatasets (cache_connection varchar(60), cache_started timestamp, cache_systemcode varchar(50),
    cache_status int, cache_objecttype int, cache_duration bigint, cache_conntype varchar(20),
    cache_tablename varchar(60), cache_description varchar(255));
